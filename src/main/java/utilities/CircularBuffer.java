package utilities;

public class CircularBuffer
{
    private Object q[];
    private int qs = 0;
    private int fp = 0;
    private int qMaxSize;

    public CircularBuffer(int n)
    {
        qMaxSize = n;
        fp = -1;
        qs = 0;
        q = new Object[qMaxSize];
    }

    public Object delete()
    {
        Object el;
        if (!emptyq())
        {
            qs--;
            fp = (fp + 1) % (qMaxSize);
            el = q[fp];
            return (el);
        }
        else
        {
            System.err.println("Underflow");
            return (null);
        }
    }
    public void insert(Object el)
    {
        fp = fp + 1;
        if (fp == qMaxSize)
            fp = 0;

        q[fp] = el;

        if (qs < qMaxSize)
            qs++;
    }
    public boolean emptyq()
    {
        if (qs == 0)
            return true;

        return false;
    }
    public int size()
    {
        return qs;
    }
    // The index is counted from the most recently inserted slot and wraps around once.
    public Object get(int index)
    {
        if (qs == 0)
            return null;

        int requestedIndex = fp + index;

        if (requestedIndex >= qMaxSize)
        {
            requestedIndex = requestedIndex - qMaxSize;
        }

        return q[requestedIndex];
    }
    public boolean fullq()
    {
        if (qs == qMaxSize)
            return true;

        return false;
    }
}
