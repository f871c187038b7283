/*
 * Runs every submitted task on this one thread, which has to be started before tasks run. One FIFO
 * list is kept per submitting thread in a LinkedHashMap, and the list inserted earliest is always
 * served first. invokeAsync and both invokeEnqueued methods queue a task and return. invokeSync
 * queues the task, blocks on it until the queue thread has run it, and then rethrows any failure.
 * The map is guarded by this object's monitor, which run also waits on while no task is queued.
 */
package com.fenvidor.run;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class STExecQueue extends Thread 
	implements ExecQueue {
	private LinkedHashMap<Thread, List<PendingTask>> queues;
	private List<UncaughtExceptionHandler> uncaughtHandlers;
	
	/**
	 * Creates a STExecQueue instance, subject to the SingleThreaded model.
	 */
	public STExecQueue(int queueCapacity) {
		queues = new LinkedHashMap<Thread, List<PendingTask>>();
		uncaughtHandlers = new ArrayList<UncaughtExceptionHandler>();
	}
	
	@Override
	public synchronized void addUncaughtExceptionHandler(
			UncaughtExceptionHandler handler) {
		uncaughtHandlers.add(handler);
	}
	
	@Override
	public synchronized void removeUncaughtExceptionHandler(
			UncaughtExceptionHandler handler) {
		uncaughtHandlers.remove(handler);
	}
	
	@Override
	public synchronized void fireUncaughtException(Throwable ex) {
		for (UncaughtExceptionHandler handler: uncaughtHandlers) {
			handler.uncaughtException(Thread.currentThread(), ex);
		}
	}
	
	@Override
	public void dispose() {
		// Called from the queue thread itself, it returns at once, since joining itself would
		// never end; any other caller waits up to 2000 ms for the thread to finish.
		this.interrupt();
		if (Thread.currentThread() == this) {
			return;
		}
		
		try {
			this.join(2000);
		} catch (InterruptedException ex) {
			//ignore
		}
	}
	
	@Override
	public synchronized void invokeAsync(Runnable task) {
		List<PendingTask> queue;
		if ((queue = queues.get(Thread.currentThread())) == null) {
			queue = new ArrayList<PendingTask>();
			queues.put(Thread.currentThread(), queue);
		}
		queue.add(new PendingTask(task));
		notify();
	}
	
	public void invokeEnqueued(Runnable task) {
		invokeAsync(task);
	}
	
	@Override
	public void invokeEnqueued(Object owner, Runnable task) {
		invokeAsync(task);
	}
	
	@Override
	public void invokeSync(Runnable task) 
		throws InvocationTargetException, InterruptedException {
		//self-invocation
		if (Thread.currentThread() == this) {
			task.run();
			return;
		}
		PendingTask pt = new PendingTask(task);
		// The caller locks pt before queueing it and keeps that lock until wait releases it, so
		// the queue thread's notifyAll cannot come before the caller waits.
		synchronized (pt) {
			synchronized (this) {
				// Checked under the lock the ending queue thread takes to fail the waiting tasks.
				if (this.isInterrupted()) {
					throw new InterruptedException("ThreadInterrupted!");
				}
				List<PendingTask> queue;
				if ((queue = queues.get(Thread.currentThread())) == null) {
					queue = new ArrayList<PendingTask>();
					queues.put(Thread.currentThread(), queue);
				}
				queue.add(pt);
				//we may have pending invocations
				notify();
			}
			pt.wait();
		}
		
		// The InterruptedException recorded when the queue thread ended is rethrown as it is;
		// failures of the task itself are wrapped instead.
		if (pt.error instanceof InterruptedException) {
			throw (InterruptedException) pt.error;
		}
		if (pt.error != null) {
			throw new InvocationTargetException(pt.error);
		}
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				PendingTask pt;
				synchronized (this) {
					if (queues.size() == 0) {
						wait(); //wait until the next action
					}
					
					// Rechecked because the wait can end without any task queued, for example on a
					// spurious wakeup.
					if (queues.size() == 0) {
						continue;
					}
					
					// The front list stays first until it is emptied, so if thread T1 was added
					// before T2, all of T1's queued tasks run before T2's first.
					Map.Entry<Thread, List<PendingTask>> entry = queues.
							entrySet().iterator().next();
					List<PendingTask> queue = entry.getValue();
					pt = queue.remove(0);
				}
				
				try {
					pt.task.run();
				} catch (Throwable ex) {
					// The error is recorded for a caller waiting in invokeSync, and the handlers
					// hear of it for asynchronous tasks too.
					pt.error = ex;
					fireUncaughtException(ex);
				}
				//wake up a caller waiting in invokeSync
				synchronized (pt) {
					pt.notifyAll();
				}
				
				// Lists are removed only here, and appending never reorders the map, so the front
				// entry is still the list just served; once it is empty, the next submitter's list
				// comes first.
				synchronized (this) {
					Map.Entry<Thread, List<PendingTask>> entry = queues.
							entrySet().iterator().next();
					List<PendingTask> queue = entry.getValue();
					if (queue.size() == 0) {
						queues.remove(entry.getKey());
					}
				}
				
			}
		}
		catch (InterruptedException ex) {
			// ending execution: the interrupt is kept for later callers, and the tasks still
			// queued fail their waiting callers
			synchronized (this) {
				interrupt();
				for (List<PendingTask> queue : queues.values()) {
					for (PendingTask pt : queue) {
						synchronized (pt) {
							pt.error = ex;
							pt.notifyAll();
						}
					}
				}
			}
		}
	}

	static final class PendingTask {
		public Runnable task;
		public Throwable error;
		
		public PendingTask(Runnable task) {
			this.task = task;
		}
	}
}
