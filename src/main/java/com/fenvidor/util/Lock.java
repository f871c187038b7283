package com.fenvidor.util;

/**
 * A simple lock object offering methods to pause the current thread by calling
 * "await" until the current lock is signaled from another thread. 
 */
public class Lock 
{
    private boolean locked;

    /**
     * Blocks until another thread calls signal; a signal sent before await is lost, because await
     * sets locked again first.
     */
    public synchronized void await() throws InterruptedException 
    {
        locked = true;
        
        // Loop guards against spurious wakeups; only signal clearing the flag lets the thread
        // continue.
        while (locked) 
        {
            wait();
        }
    }

    public synchronized void signal() 
    {
        locked = false;
        notifyAll();
    }
}
