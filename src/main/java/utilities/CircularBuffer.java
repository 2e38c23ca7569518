/*
 * Fixed-size ring of objects in which fp marks the latest slot and qs the count. Inserting into a
 * full ring overwrites the oldest item, delete removes the oldest item first, and get reads
 * backwards from the newest.
 */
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
            // The oldest item sits qs-1 slots behind fp. With size 3, after inserting A and B, fp
            // is 1 and qs is 2, so (1-2+1+3)%3 = 0 yields A.
            el = q[(fp - qs + 1 + qMaxSize) % qMaxSize];
            qs--;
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
    // Index 0 is the most recently inserted item, 1 the one before it, and so on.
    public Object get(int index)
    {
        if (qs == 0)
            return null;

        int requestedIndex = fp - index;

        if (requestedIndex < 0)
        {
            requestedIndex = requestedIndex + qMaxSize;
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
