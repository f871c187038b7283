/*
 * Runs tasks on a thread pool while keeping tasks that share an owner in order. Each owner object
 * maps by identity to a TaskQueue, and one QueueWorker drains a queue on a pool thread, task by
 * task, until it is empty. invokeAsync gives each task its own queue. invokeEnqueued either adds
 * to the owner's existing queue or starts a new worker. A task enqueued from inside a running
 * worker joins that worker's queue instead. queueByKey is guarded by synchronizing on itself, and
 * init must be called before any task is submitted.
 */
package com.fenvidor.run;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * As its name states, it defines a Multithreaded class for queuing tasks.
 */
public class MTExecQueue implements ExecQueue {
	private ThreadPoolExecutor executor;
	private List<Thread.UncaughtExceptionHandler> uncaughtHandlers;
	private Map<Object, TaskQueue> queueByKey;
	/**
	 * Holds the queue a worker is draining while it runs, so tasks enqueued from inside it can
	 * join that queue.
	 */
	private ThreadLocal<TaskQueue> currentQueue;


	static final class TaskEntry {
		public Object key;
		public Runnable task;
		
		public TaskEntry(Object key, Runnable task) {
			this.key = key;
			this.task = task;
		}
	}

	final class TaskQueue {
		private List<TaskEntry> tasks;
		private Map<Object, Object> keys;
		
		public TaskQueue() {
			tasks = new ArrayList<TaskEntry>();
			keys = new IdentityHashMap<Object, Object>();
		}
		
		/**
		 * Absorbes the TaskQueue argument contents.
		 * 
		 * @param queue
		 */
		public final void absorb(TaskQueue queue) {
			tasks.addAll(queue.tasks);
		}
		
		public final void clear() {
			tasks.clear();
		}
		
		/**
		 * @param entry
		 */
		public final void enqueue(TaskEntry entry) {
			tasks.add(entry);
		}
		
		/**
		 * Removes the next entry and remembers its key.
		 */
		public final TaskEntry poll() {
			if (tasks.isEmpty()) {
				return null;
			}
			TaskEntry item = tasks.remove(0);
			// The key is kept so that it can be unmapped from queueByKey once the queue runs empty.
			keys.put(item.key, null);
			
			return item;
		}
		
		public final Collection<Object> keys() {
			return keys.keySet();
		}
	}
	
	final class QueueWorker implements Runnable {
		private Runnable current;
		private TaskQueue queue;
		
		public QueueWorker(TaskQueue queue) {
			// The first task is taken here, so the queue must hold an entry already; every caller
			// enqueues one just before creating the worker.
			current = queue.poll().task;
			this.queue = queue;
		}

		public final void run() {
			try {
				currentQueue.set(queue);
				while (true) {
					try {
						current.run();
					} catch (Throwable ex) {
						fireUncaughtException(ex);
					}
					// Polling and unmapping share the lock with invokeEnqueued, so a task is
					// either polled by this worker or, after the final empty poll, finds no
					// mapping and gets a new worker.
					synchronized (queueByKey) {
						TaskEntry next;
						if ((next = queue.poll()) == null) {
							for (Object key : queue.keys()) {
								// Unless the key has moved on to a queue that absorbed this one.
								queueByKey.remove(key, queue);
							}
							return;
						} else {
							current = next.task;
						}	
					}
				}
			} finally {
				currentQueue.set(null);
			}
		}
	}
	
	/**
	 * Creates a MTExecQueue instance; init sets the amount of threads.
	 */
	public MTExecQueue() {
		uncaughtHandlers = new ArrayList<Thread.UncaughtExceptionHandler>();
		queueByKey = new IdentityHashMap<Object, TaskQueue>();
		currentQueue = new ThreadLocal<TaskQueue>();
	}
	
	public void init(int nThreads) {
		// For example, init(4) gives a core of 4 threads and a maximum of 8; the unbounded
		// LinkedBlockingQueue never fills, so the pool stays at 4 threads.
		executor = new ThreadPoolExecutor(nThreads, nThreads << 1, 60, 
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}
	
	@Override
	public void dispose() {
		executor.shutdown();
	}
	
	public void invokeAsync(Runnable task) {
		synchronized (queueByKey) {
			TaskQueue queue = new TaskQueue();
			// The queue is its own key, so no other owner can add to it, and its mapping is
			// removed when its worker finishes.
			queue.enqueue(new TaskEntry(queue, task));
			queueByKey.put(queue, queue);
			
			QueueWorker jobWorker = new QueueWorker(queue);
			executor.execute(jobWorker);
		}
	}

	@Override
	public void invokeSync(Runnable task) 
		throws InvocationTargetException, InterruptedException {
		// Runs directly on the pool, outside any owner's ordering; a task failure comes back as
		// InvocationTargetException with the task's exception as the cause.
		Future<?> res = executor.submit(task);
		try {
			res.get();
		} catch (ExecutionException ex) {
			throw new InvocationTargetException(ex.getCause());
		}
	}
	
	@Override
	public void invokeEnqueued(Runnable task) {
		// A fresh Object is an owner nobody else holds, so the task gets a new queue unless it is
		// called from a worker, where it joins the current queue.
		invokeEnqueued(new Object(), task);
	}
	
	@Override
	public void invokeEnqueued(Object owner, Runnable task) {
		synchronized (queueByKey) {
			TaskQueue queue;
			// Called from a worker thread: the task goes onto the queue being drained, so it runs
			// after the current task without starting another worker.
			if ((queue = currentQueue.get()) != null) {
				TaskQueue ownerQueue;
				if ((ownerQueue = queueByKey.get(owner)) != null) {
					// Example: the worker drains queue A and owner X maps to queue B. A's pending
					// tasks move to the end of B, X's task follows them, and later tasks enqueued
					// from this thread also go to B.
					if (queue != ownerQueue) {
						// The owners of the moved tasks follow them, or their later tasks would
						// land in this emptied queue.
						for (TaskEntry entry : queue.tasks) {
							queueByKey.put(entry.key, ownerQueue);
						}
						ownerQueue.absorb(queue);
						queue.clear();
						queue = ownerQueue;
						currentQueue.set(queue);
					}
					queue.enqueue(new TaskEntry(owner, task));
					queueByKey.put(owner, queue);
				} else {
					queue.enqueue(new TaskEntry(owner, task));
					queueByKey.put(owner, queue);
				} 
			} else {
				TaskQueue ownerQueue;
				// An owner without a queue gets a new one and a worker; otherwise the worker
				// already draining that queue will poll the new entry.
				if ((ownerQueue = queueByKey.get(owner)) == null) {
					ownerQueue = new TaskQueue();
					ownerQueue.enqueue(new TaskEntry(owner, task));
					queueByKey.put(owner, ownerQueue);
					QueueWorker jobWorker = new QueueWorker(ownerQueue);
					executor.execute(jobWorker);
				} else {
					ownerQueue.enqueue(new TaskEntry(owner, task));
				} 
			}
		}
	}
	
	@Override
	public synchronized void addUncaughtExceptionHandler(
			Thread.UncaughtExceptionHandler handler) {
		uncaughtHandlers.add(handler);
	}

	@Override
	public synchronized void removeUncaughtExceptionHandler(
			Thread.UncaughtExceptionHandler handler) {
		uncaughtHandlers.remove(handler);
	}

	/**
	 * Handlers run in the thread whose task failed, one after another, while holding this queue's
	 * monitor.
	 */
	@Override
	public synchronized void fireUncaughtException(Throwable ex) {
		for (Thread.UncaughtExceptionHandler handler: uncaughtHandlers) {
			handler.uncaughtException(Thread.currentThread(), ex);
		}
	}
	
}
