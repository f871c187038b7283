package com.fenvidor.run;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper of the EventQueue methods for AWT/Swing
 * invocation purposes.
 */
public class AWTExecQueue implements ExecQueue {
	private List<Thread.UncaughtExceptionHandler> uncaughtHandlers;
	
	/**
	 * Runs a task and passes any Throwable to this queue's handlers rather than to the event
	 * thread.
	 */
	final class ForwardingRunnable implements Runnable {
		
		private Runnable task;
		
		public ForwardingRunnable(Runnable task) {
			this.task = task;
		}

		public final void run() {
			try {
				task.run();
			} catch (Throwable e) {
				fireUncaughtException(e);
			}
		}
	}
	
	/**
	 * Creates a AWTExecQueue instance, subject to the SingleThreaded model.
	 */
	public AWTExecQueue() {
		uncaughtHandlers = new ArrayList<Thread.UncaughtExceptionHandler>();
	}
	
	/**
	 * Runs the task later on the AWT event dispatching thread, forwarding
	 * its exceptions to the uncaught exception handlers.
	 */
	public void invokeAsync(Runnable task) {
		// Every task is wrapped, so failures reach the registered handlers.
		EventQueue.invokeLater(new ForwardingRunnable(task));
	}
	
	@Override
	public void invokeEnqueued(Runnable task) {
		invokeAsync(task);
	}
	
	@Override
	public void invokeEnqueued(Object owner, Runnable task) {
		// The owner is ignored, because the AWT event thread already runs everything in order.
		invokeAsync(task);
	}
	
	@Override
	public void dispose() {
		
	}
	
	/**
     * @see EventQueue#invokeAndWait
	 */
	public void invokeSync(Runnable task) 
		throws InvocationTargetException, InterruptedException {
		// Runs inline on the dispatch thread, since invokeAndWait cannot be called from that
		// thread.
		if (EventQueue.isDispatchThread()) {
			task.run();
		} else {
			// Not wrapped: an exception here reaches the caller as InvocationTargetException and
			// is not passed to the handlers.
			EventQueue.invokeAndWait(task);
		}
	}

	/**
	 * NOP for AWT queue
	 */
	public void destroy() { }

	@Override
	public void addUncaughtExceptionHandler(
			Thread.UncaughtExceptionHandler handler) {
		// A plain list with no synchronization, so handlers should be changed only from one
		// thread.
		uncaughtHandlers.add(handler);
	}

	@Override
	public void removeUncaughtExceptionHandler(
			Thread.UncaughtExceptionHandler handler) {
		uncaughtHandlers.remove(handler);
	}

	@Override
	public void fireUncaughtException(Throwable ex) {
		for (Thread.UncaughtExceptionHandler handler: uncaughtHandlers) {
			handler.uncaughtException(Thread.currentThread(), ex);
		}
	}
}
