/*
 * Tests Registry, its Handler proxies, RemoteManager and Transport. Most tests connect through
 * RemoteTest.connect or SimpleTestPeer; the handshake test builds Pipe, a Transport of two
 * in-process halves. The cases cover pending calls failing when a registry is destroyed, including
 * while a caller waits for the registry lock. They also cover the current registry during a call,
 * keep-alive timestamps, call ids past the 16-bit wrap, the registry handshake and its timeout,
 * and class-name tables in ClassResolver.
 */
package com.fenvidor.rsb;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import com.fenvidor.run.MTExecQueue;

public class RegistryTest {
	/**
	 * Serializable but with no no-argument constructor; sending it makes the call end with a
	 * RemoteException that mentions the destroyed registry.
	 */
	public static class NoDefaultConstructor implements Serializable {
		public NoDefaultConstructor(int value) { }
	}

	public interface Renamed extends Remote {
		String first() throws RemoteException;
		String second() throws RemoteException;
	}

	/** Delivers each message on the receiving side's own thread, in order. */
	static class Pipe extends Transport {
		/**
		 * The other half; while it is null, sendMessage drops every message.
		 */
		Pipe peer;
		/**
		 * One thread per half, so messages to one side are handled in send order and off the
		 * sender's thread.
		 */
		final ExecutorService thread = Executors.newSingleThreadExecutor();

		Pipe(RemoteManager manager) { super(manager); }

		public void sendMessage(final byte[] message) {
			if (peer != null) peer.thread.execute(() -> peer.messageReceived(message));
		}

		public void close() { }
	}

	/**
	 * Remote proxies are java.lang.reflect.Proxy instances whose invocation handler is a Handler;
	 * the cast fails for anything else.
	 */
	static Handler handler(Object proxy) {
		return (Handler) Proxy.getInvocationHandler(proxy);
	}

	@Test(timeout = 10000)
	public void unreadableCallAndDestroyFailPendingCalls() throws Exception {
		RemoteTest.Service service = RemoteTest.connect(new RemoteTest.ServiceImpl());
		try {
			service.echo(new NoDefaultConstructor(1));
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage().contains("registry destroyed"));
		}

		RemoteTest.ServiceImpl impl = new RemoteTest.ServiceImpl();
		final RemoteTest.Service held = RemoteTest.connect(impl);
		// hold blocks in the service until release is counted down, so it runs on another thread
		// while the test destroys the client's registry.
		Future<?> call = Executors.newSingleThreadExecutor().submit(() -> { held.hold(); return null; });
		// Waits until hold has really started on the serving side.
		assertEquals("held", impl.notes.poll(5, SECONDS));
		handler(held).getRouteRegistry().destroy();
		try {
			// The pending call fails with a RemoteException, seen here as the cause of the
			// ExecutionException.
			call.get(5, SECONDS);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof RemoteException);
		}
		// Lets the service thread that is still inside hold finish.
		impl.release.countDown();
	}

	@Test(timeout = 10000)
	public void destroyWhileACallWaitsForTheRegistry() throws Exception {
		final RemoteTest.Service service = RemoteTest.connect(new RemoteTest.ServiceImpl());
		Registry client = handler(service).getRouteRegistry();
		final BlockingQueue<Object> outcome = new LinkedBlockingQueue<Object>();
		Thread caller = new Thread(() -> {
			try { outcome.add(service.greet("a")); } catch (RemoteException e) { outcome.add(e); }
		});
		// Holding the client registry's monitor makes the caller block as soon as greet needs it;
		// the loop spins until the caller is BLOCKED, and the caller must then end with a
		// RemoteException instead of a reply.
		synchronized (client) {
			caller.start();
			while (caller.getState() != Thread.State.BLOCKED) Thread.yield();
			// The peer's destroy message, handled under the registry lock the caller waits for.
			client.processMessage(new byte[] { (byte) 255 });
		}
		assertTrue(outcome.poll(5, SECONDS) instanceof RemoteException);
	}

	@Test
	public void currentRegistryAndKeepAlive() throws Exception {
		RemoteTest.ServiceImpl impl = new RemoteTest.ServiceImpl();
		RemoteTest.Service service = RemoteTest.connect(impl);
		service.greet("a");
		// greet stored the registry serving the call, whose UID is 1; on the test thread, outside
		// any call, there is no current registry.
		assertEquals(1, impl.registry.getUID());
		assertNull(Registry.getCurrentRegistry());

		// Looks up the Handler exported for the proxy's object UID on the serving registry and
		// zeroes its timestamp; after a keep-alive for the client's weak references and one more
		// call, the timestamp must be positive again.
		Handler exported = handler(impl.registry.getExportedObject(handler(service).getObjUID()));
		exported.setKeepAliveTimestamp(0);
		Registry client = handler(service).getRouteRegistry();
		client.sendKeepAlive(client.getWeakRefs());
		service.greet("b");
		assertTrue(exported.getKeepAliveTimestamp() > 0);
	}

	@Test(timeout = 10000)
	public void lookupsPastTheCallIdWrap() throws Exception {
		SimpleTestPeer<RemoteTest.Service> peer = SimpleTestPeer.create(new RemoteTest.ServiceImpl());
		Registry.debug = false;
		peer.start();
		// Jump the client's call counter to the last 16-bit id instead of making 65535 lookups.
		Field nextCallId = Registry.class.getDeclaredField("nextCallId");
		nextCallId.setAccessible(true);
		// Sets the client registry's next call id to 65535 by reflection; two rounds of
		// getRemoveService and greet then use ids across the wrap and must still return the right
		// answer.
		nextCallId.setInt(handler(peer.getRemoveService()).getRouteRegistry(), 65535);
		for (int i = 0; i < 2; i++) {
			assertEquals("Hello, c", peer.getRemoveService().greet("c"));
		}
	}

	@Test
	public void handshake() throws Exception {
		MTExecQueue queue = new MTExecQueue();
		queue.init(2);
		Pipe server = new Pipe(new RemoteManager(queue, 0));
		Pipe client = new Pipe(new RemoteManager(queue));
		server.peer = client;
		client.peer = server;
		RemoteTest.ServiceImpl impl = new RemoteTest.ServiceImpl();
		server.getRemoteManager().publishObject("service", impl);

		client.requestRemoteRegistry(5000);
		// After the handshake the client's registry has UID 0, and the client manager's local
		// registry id equals the server registry's UID.
		assertEquals(0, client.getRegistry().getUID());
		assertEquals(server.getRegistry().getUID(), client.getRemoteManager().getLocalRegID());
		// Returns a proxy for the object the server published under that name.
		RemoteTest.Service service = (RemoteTest.Service) client.getRemoteManager().getPublicObject(0, "service");
		assertEquals("Hello, b", service.greet("b"));

		try {
			// A Pipe with no peer drops the request, so after 50 ms it fails with
			// InterruptedException "Registry timeout".
			new Pipe(new RemoteManager(queue)).requestRemoteRegistry(50);
			fail();
		} catch (InterruptedException e) {
			assertEquals("Registry timeout", e.getMessage());
		}
	}

	@Test
	public void classTables() throws Exception {
		// With these rows installed, getClassName gives "wire.Service" for Renamed, and calls to
		// both methods still reach the matching implementation; the finally block installs an
		// empty table so the mapping does not carry into other tests.
		ClassResolver.classMapper.init(new String[][] {
				{ "class", "wire.Service", null, Renamed.class.getName() },
				{ "java.lang.String", "zz", "", "first" } });
		try {
			assertEquals("wire.Service", ClassResolver.getClassName(Renamed.class));
			Renamed service = RemoteTest.connect(new Renamed() {
				public String first() { return "first"; }
				public String second() { return "second"; }
			});
			assertEquals("first", service.first());
			assertEquals("second", service.second());
		} finally {
			ClassResolver.classMapper.init(new String[0][]);
		}
	}
}
