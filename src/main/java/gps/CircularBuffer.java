package gps;

public class CircularBuffer 
{
    private int fp =0;
    private int qs =0;
    private int qMaxSize;
    private Object[] q ;  
    
    public CircularBuffer(int size)
    {
	qMaxSize = size;
	fp = -1; 
	qs = 0; 
	q = new Object[qMaxSize];
    }
   
    public Object delete()
    { 
	Object item;
	if(!emptyq()) 
	{ 
	    item = q[(fp - qs + 1 + qMaxSize) % qMaxSize]; // the oldest
	    qs = qs - 1;
	} 
	else 
	{
	    System.err.println("Underflow");
	    return null;
	} 
	return item;
    }

    
	/* To store an item in the queue */
    public void insert(Object item)
    { 
	fp = fp + 1;
	if(fp == qMaxSize)
	    fp = 0;

	q[fp] = item;
	if(qs < qMaxSize) 
	{
	     qs = qs+1;
	}
    }

    
	/* To check queue state */
    public boolean emptyq()
    { 
	if( qs == 0 ) 
	    return true;
	else
	    return false;
    }
    
    public int size()
    {
	return qs;
    }
    
    public Object get(int index)
    {
	if ( qs == 0 )
	    return null;
	
	// Index 0 is the newest item, 1 the one before it, and so on
	int start = fp - index;
	if (start<0)
	    start += qMaxSize;
	
	return q[start];
    }
    
    public boolean fullq()
    { 
	if( qs == qMaxSize ) 
	    return true;
	else
	    return false;
    }
}
