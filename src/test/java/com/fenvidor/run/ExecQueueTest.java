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
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class ExecQueueTest {
	private final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();
	private final List<Object> log = Collections.synchronizedList(new ArrayList<Object>());

	private static Runnable failing(final String message) {
		return () -> { throw new IllegalStateException(message); };
	}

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
		for (int i = 0; i < 50; i++) {
			final int n = i;
			queue.invokeEnqueued(owner, () -> done.add(n));
		}
		for (int i = 0; i < 50; i++) assertEquals(Integer.valueOf(i), done.poll(5, SECONDS));
		queue.invokeSync(() -> log.add("sync"));
		assertEquals(Collections.singletonList("sync"), log);
		assertSyncErrorWrapped(queue);
		queue.invokeAsync(failing("async"));
		assertEquals("async", errors.poll(5, SECONDS).getMessage());
		queue.dispose();
	}

	@Test(timeout = 10000)
	public void singleThreaded() throws Exception {
		final STExecQueue queue = new STExecQueue(10);
		queue.addUncaughtExceptionHandler((thread, e) -> errors.add(e));
		queue.start();
		for (int i = 0; i < 5; i++) {
			final int n = i;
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
		assertEquals("sync", errors.poll(5, SECONDS).getMessage());
		queue.dispose();
		assertFalse(queue.isAlive());
	}

	@Test
	public void awt() throws Exception {
		AWTExecQueue queue = new AWTExecQueue();
		queue.addUncaughtExceptionHandler((thread, e) -> errors.add(e));
		queue.invokeAsync(() -> log.add(EventQueue.isDispatchThread()));
		queue.invokeSync(() -> log.add("sync"));
		assertEquals(Arrays.asList(true, "sync"), log);
		queue.invokeAsync(failing("async"));
		assertEquals("async", errors.poll(5, SECONDS).getMessage());
	}
}
