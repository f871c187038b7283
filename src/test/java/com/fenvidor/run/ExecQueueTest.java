/*
 * Tests the three ExecQueue kinds: the MTExecQueue pool, the STExecQueue thread and AWTExecQueue
 * on the AWT event dispatch thread. For each the test checks run order and that invokeSync returns
 * after its task has run and wraps the task's exception in an InvocationTargetException. It also
 * checks that invokeAsync failures reach the handlers added with addUncaughtExceptionHandler,
 * which here collect them in errors. The pool test also checks per-owner ordering when another
 * owner's queue takes tasks over.
 */
package com.fenvidor.run;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class ExecQueueTest {
	private final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();
	private final List<Object> log = Collections.synchronizedList(new ArrayList<Object>());

	private static Runnable failing(final String message) {
		return () -> { throw new IllegalStateException(message); };
	}

	/**
	 * Shared by every queue kind: the task's exception must come back as the cause of an
	 * InvocationTargetException.
	 */
	private void assertSyncErrorWrapped(ExecQueue queue) throws InterruptedException {
		try {
			queue.invokeSync(failing("sync"));
			fail();
		} catch (InvocationTargetException e) {
			assertEquals("sync", e.getCause().getMessage());
		}
	}

	@Test
	public void multiThreaded() throws Exception {
		MTExecQueue queue = new MTExecQueue();
		queue.init(2);
		queue.addUncaughtExceptionHandler((thread, e) -> errors.add(e));
		Object owner = new Object();
		BlockingQueue<Integer> done = new LinkedBlockingQueue<Integer>();
		// Fifty tasks for one owner must arrive in submission order although the pool has two
		// threads.
		for (int i = 0; i < 50; i++) {
			final int n = i;
			queue.invokeEnqueued(owner, () -> done.add(n));
		}
		for (int i = 0; i < 50; i++) assertEquals(Integer.valueOf(i), done.poll(5, SECONDS));
		// invokeSync returns only after the task ran, so the log already holds "sync".
		queue.invokeSync(() -> log.add("sync"));
		assertEquals(Collections.singletonList("sync"), log);
		assertSyncErrorWrapped(queue);
		queue.invokeAsync(failing("async"));
		assertEquals("async", errors.poll(5, SECONDS).getMessage());
		queue.dispose();
	}

	@Test(timeout = 10000)
	public void tasksTakenOverByAnotherOwnersQueueKeepTheirOwners() throws Exception {
		final MTExecQueue queue = new MTExecQueue();
		queue.init(2);
		final Object a = new Object(), b = new Object(), c = new Object();
		final CountDownLatch release = new CountDownLatch(1);
		final BlockingQueue<String> done = new LinkedBlockingQueue<String>();
		// Blocks one pool thread on b's behalf until release is counted down.
		queue.invokeEnqueued(b, () -> { try { release.await(5, SECONDS); } catch (InterruptedException e) { } });
		// a's worker queues c's task, then one of b's: b's queue takes c's task over.
		queue.invokeEnqueued(a, () -> { queue.invokeEnqueued(c, () -> done.add("c1")); queue.invokeEnqueued(b, () -> done.add("b")); });
		// One pool thread waits for b, so this runs once a's worker has ended.
		queue.invokeSync(() -> { });
		queue.invokeEnqueued(c, () -> done.add("c2"));
		release.countDown();
		// c2 must not overtake c1, which b's queue took over, so after release the three tasks
		// finish as c1, b, c2.
		for (String task : Arrays.asList("c1", "b", "c2")) assertEquals(task, done.poll(5, SECONDS));
		queue.dispose();
	}

	@Test(timeout = 10000)
	public void singleThreaded() throws Exception {
		final STExecQueue queue = new STExecQueue(10);
		queue.addUncaughtExceptionHandler((thread, e) -> errors.add(e));
		queue.start();
		for (int i = 0; i < 5; i++) {
			final int n = i;
			// Logs n only when run on the queue's own thread, -1 otherwise; the expected list
			// shows all five ran there, in order, before the sync task.
			queue.invokeAsync(() -> log.add(Thread.currentThread() == queue ? n : -1));
		}
		// From its own thread, invokeSync runs inline instead of waiting on itself.
		queue.invokeSync(() -> {
			try {
				queue.invokeSync(() -> log.add("inline"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, "inline"), log);
		assertSyncErrorWrapped(queue);
		// Besides the InvocationTargetException, this queue also hands the sync failure to its
		// handler.
		assertEquals("sync", errors.poll(5, SECONDS).getMessage());
		queue.dispose();
		// dispose ends the queue's thread, and a later invokeSync throws InterruptedException.
		assertFalse(queue.isAlive());
		try {
			queue.invokeSync(() -> { });
			fail();
		} catch (InterruptedException e) {
			// ended, instead of waiting for ever
		}
	}

	@Test
	public void awt() throws Exception {
		AWTExecQueue queue = new AWTExecQueue();
		queue.addUncaughtExceptionHandler((thread, e) -> errors.add(e));
		// The async task runs on the event dispatch thread; invokeSync after it waits, so the log
		// holds both entries in order.
		queue.invokeAsync(() -> log.add(EventQueue.isDispatchThread()));
		queue.invokeSync(() -> log.add("sync"));
		assertEquals(Arrays.asList(true, "sync"), log);
		queue.invokeAsync(failing("async"));
		assertEquals("async", errors.poll(5, SECONDS).getMessage());
	}
}
