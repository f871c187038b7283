/*
 * Tests EventBus and SingleEventSource. Listeners are registered per source object or per source
 * class, and events are fired through proxies of the listener interface that sync and async
 * return. All tests share one bus backed by a two-thread MTExecQueue. The tests cover delivery
 * order, filtering, dropping of listeners that nothing else references, explicit removal,
 * exceptions routed to the queue's uncaught-exception handlers, and remote listener proxies that
 * stop receiving once their Registry is destroyed.
 */
package com.fenvidor.ebus;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import com.fenvidor.rsb.Registry;
import com.fenvidor.rsb.RemoteTest;
import com.fenvidor.run.MTExecQueue;

public class EventBusTest {
	public interface Ping {
		void ping(String text);
	}

	public interface Subscriber extends Remote {
		void subscribe(RemoteTest.Listener listener) throws RemoteException;
	}

	/**
	 * fire goes through syncEvent, which reaches the listeners added to this source with
	 * addListener.
	 */
	public static class Source extends SingleEventSource<Ping> {
		public Source() { super(Ping.class); }
		void fire(String text) { syncEvent().ping(text); }
	}

	/**
	 * Source classes for per-type registration: a listener added for Base receives events whose
	 * source is a Derived, but not those from an Other.
	 */
	static class Base { }
	static class Derived extends Base { }
	static class Other { }

	private final MTExecQueue queue = new MTExecQueue();
	private final EventBus bus = new EventBus(queue);
	{
		// Instance initializers run in textual order, so this comes after both fields are set and
		// gives the queue two worker threads before any test uses the bus.
		queue.init(2);
	}

	@Test
	public void defaultBusSingleSource() {
		Source source = new Source();
		List<String> got = new ArrayList<String>();
		Ping listener = got::add;
		source.addListener(listener);
		source.fire("one");
		source.removeListener(listener);
		source.fire("two");
		assertEquals(Arrays.asList("one"), got);
	}

	@Test
	public void perSourceAndPerType() {
		Object source = new Other();
		List<String> got = new ArrayList<String>();
		Ping bySource = text -> got.add("source " + text);
		Ping byType = text -> got.add("type " + text);
		// Trace: "a" comes from the registered source object and reaches bySource; "b" comes from
		// a different Other, matching neither registration; "c" comes from a Derived and reaches
		// byType through its superclass Base.
		bus.addListener(source, Ping.class, bySource);
		bus.addListener(Base.class, Ping.class, byType);
		bus.sync(source, Ping.class).ping("a");
		bus.sync(new Other(), Ping.class).ping("b");
		bus.sync(new Derived(), Ping.class).ping("c");
		assertEquals(Arrays.asList("source a", "type c"), got);
		try {
			// Registering an object that does not implement the listener interface fails at once
			// with ClassCastException.
			bus.addListener(source, Ping.class, new Object());
			fail();
		} catch (ClassCastException e) {
			// not a Ping
		}
	}

	@Test
	public void asyncInOrderAndFilter() throws Exception {
		Object source = new Other();
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		Ping listener = got::add;
		Ping excluded = text -> got.add("excluded");
		bus.addListener(source, Ping.class, listener);
		bus.addListener(source, Ping.class, excluded);
		// The filter is given the source and each destination; returning false for excluded keeps
		// that listener from running.
		Ping event = bus.async(source, Ping.class, (src, destination) -> destination != excluded);
		for (int i = 0; i < 50; i++) event.ping("" + i);
		// All 50 events arrive in the order sent although two threads serve the queue, and the
		// empty queue afterwards shows excluded never ran.
		for (int i = 0; i < 50; i++) assertEquals("" + i, got.poll(5, SECONDS));
		assertTrue(got.isEmpty());
	}

	@Test
	public void removal() {
		Object source = new Other();
		List<String> got = new ArrayList<String>();
		Ping kept = got::add;
		Ping disposed = text -> got.add("disposed");
		bus.addListener(source, Ping.class, kept);
		bus.addListener(source, Ping.class, disposed);
		// Nothing but the bus references this lambda, so the loop repeats collection and firing,
		// up to 100 times, until it is no longer called, while kept and disposed, held by locals,
		// still receive.
		bus.addListener(source, Ping.class, (Ping) text -> got.add("collected"));
		for (int i = 0; i < 100 && (got.isEmpty() || got.contains("collected")); i++) {
			got.clear();
			System.gc();
			bus.sync(source, Ping.class).ping("x");
		}
		assertEquals(Arrays.asList("x", "disposed"), got);
		// removeListener drops just that listener; removeListeners then drops every listener of
		// the source, so "z" reaches nobody.
		bus.removeListener(source, disposed);
		got.clear();
		bus.sync(source, Ping.class).ping("y");
		assertEquals(Arrays.asList("y"), got);
		bus.removeListeners(source);
		bus.sync(source, Ping.class).ping("z");
		assertEquals(Arrays.asList("y"), got);
	}

	@Test
	public void throwingListenerGoesToHandler() {
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		queue.addUncaughtExceptionHandler((thread, e) -> errors.add(e));
		Object source = new Other();
		List<String> got = new ArrayList<String>();
		Ping thrower = text -> { throw new IllegalStateException(text); };
		Ping listener = got::add;
		bus.addListener(source, Ping.class, thrower);
		bus.addListener(source, Ping.class, listener);
		// The throw does not stop delivery to the other listener, and the exception, with its
		// message, reaches the queue's handler exactly once.
		bus.sync(source, Ping.class).ping("x");
		assertEquals(Arrays.asList("x"), got);
		assertEquals(1, errors.size());
		assertEquals("x", errors.get(0).getMessage());
	}

	@Test
	public void remoteListenerLivesWithItsRegistry() throws Exception {
		Object source = new Other();
		Registry[] served = new Registry[1];
		// The lambda runs on the serving side of a new peer pair, so the listener it receives is a
		// proxy, and it records the Registry current during that call.
		Subscriber subscriber = RemoteTest.connect((Subscriber) listener -> {
			bus.addListener(source, RemoteTest.Listener.class, listener);
			served[0] = Registry.getCurrentRegistry();
		});
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		RemoteTest.Listener listener = got::add;
		subscriber.subscribe(listener);
		// Held by the bus alone on the serving side, the proxy must survive a collection.
		System.gc();
		bus.sync(source, RemoteTest.Listener.class).told("one");
		assertEquals("one", got.poll(5, SECONDS));
		// Destroying the registry that served the subscription ends delivery through the proxy:
		// "two" does not arrive within 200 ms.
		served[0].destroy();
		bus.sync(source, RemoteTest.Listener.class).told("two");
		assertNull(got.poll(200, MILLISECONDS));
	}
}
