/*
 * Defines the Service and Listener interfaces and ServiceImpl, which the rsb and ebus tests share,
 * plus connect, which they use to get a proxy across a new SimpleTestPeer. The single test checks
 * a return value and a void call that returns before the service runs. It also checks a service
 * exception reaching the caller unchanged, the local proxy from getProxyFor, and a listener passed
 * as an argument, called back and returned.
 */
package com.fenvidor.rsb;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class RemoteTest {
	public interface Listener extends Remote {
		void told(String message);
	}

	public interface Service extends Remote {
		String greet(String name) throws RemoteException;
		void note(String text);
		void hold() throws RemoteException;
		void fail(String message) throws RemoteException;
		Listener tell(Listener listener, String message) throws RemoteException;
		Object echo(Object value) throws RemoteException;
	}

	public static class ServiceImpl implements Service {
		/**
		 * Texts added by note and hold, polled by tests on other threads.
		 */
		final BlockingQueue<String> notes = new LinkedBlockingQueue<String>();
		/**
		 * note and hold wait on it for up to five seconds, so a test can keep a call in progress.
		 */
		final CountDownLatch release = new CountDownLatch(1);
		/**
		 * Set by greet to the registry serving the call; volatile because the test thread reads
		 * it.
		 */
		volatile Registry registry;

		public String greet(String name) { registry = Registry.getCurrentRegistry(); return "Hello, " + name; }
		public void note(String text) { await(); notes.add(text); }
		public void hold() { notes.add("held"); await(); }
		public void fail(String message) { throw new IllegalStateException(message); }
		public Listener tell(Listener listener, String message) { listener.told(message.toUpperCase()); return listener; }
		public Object echo(Object value) { return value; }

		/**
		 * The five-second limit keeps an unreleased latch from hanging the service thread;
		 * interruption becomes a RuntimeException.
		 */
		private void await() {
			try { release.await(5, SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Publishes the service on one side of a new SimpleTestPeer and returns its proxy on the other. */
	public static <S extends Remote> S connect(S service) throws RemoteException {
		SimpleTestPeer<S> peer = SimpleTestPeer.create(service);
		Registry.debug = false;
		peer.start();
		return peer.getRemoveService();
	}

	@Test
	public void publishCallAndCallBack() throws Exception {
		ServiceImpl impl = new ServiceImpl();
		Service service = connect(impl);
		assertEquals("Hello, ann", service.greet("ann"));

		// A void call without exceptions returns before the service has run.
		service.note("async");
		// note waits on release, so nothing has been recorded yet; counting down lets it finish
		// and add "async".
		assertTrue(impl.notes.isEmpty());
		impl.release.countDown();
		assertEquals("async", impl.notes.poll(5, SECONDS));

		try {
			// The service's IllegalStateException reaches the caller with the same type and
			// message.
			service.fail("boom");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("boom", e.getMessage());
		}

		// The local proxy that stands for the service on the wire throws as the service does.
		try {
			((Service) new RemoteManager(null).getProxyFor(impl)).fail("local");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("local", e.getMessage());
		}

		BlockingQueue<String> told = new LinkedBlockingQueue<String>();
		Listener listener = told::add;
		// tell hands back the listener it was given, and the caller receives its own object, not
		// another proxy.
		assertSame(listener, service.tell(listener, "hi"));
		assertEquals("HI", told.poll(5, SECONDS));
	}
}
