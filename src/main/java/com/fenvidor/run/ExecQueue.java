package com.fenvidor.run;

import java.lang.reflect.InvocationTargetException;

public interface ExecQueue {
	/**
	 * Schedules the corresponding Runnable for asynchronous execution.
	 * @param task to be executed asynchronously
	 */
	void invokeAsync(Runnable task);
	
	/**
	 * Schedules the corresponding Runnable for execution by a single
	 * thread in the upcoming event cycle.
	 * @param task
	 */
	void invokeEnqueued(Runnable task);
	
	/**
	 * Enqueues a task for later execution, associated to a certain owner.
	 * <p>
	 * The owner parameter comes in the case the task queue is MultiThreaded,
	 * in order to associate the corresponding task to a certain thread.
	 *  
	 * @param owner
	 * @param task
	 */
	void invokeEnqueued(Object owner, Runnable task);
	
	/**
	 * Disposes the execution queue.
	 */
	void dispose();
	
	/**
	 * Executes the corresponding Runnable and waits for it to finish.
	 * @param task to be executed synchronously
	 */
	void invokeSync(Runnable task) 
		throws InvocationTargetException, InterruptedException;
	
	/**
	 * Handlers added here receive exceptions thrown by tasks of this queue.
	 */
	void addUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler);
	
	/**
	 * @param handler
	 */
	void removeUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler);
	
	/**
	 * @param ex
	 */
	void fireUncaughtException(Throwable ex);
}
