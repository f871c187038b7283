/*
 * Tests Streamer through echo calls: each value travels to the serving side and back, so it is
 * written and read twice. The cases cover built-in value types, arrays, maps and collection views,
 * a Streamable class, and Serializable classes whose public fields are written. Those fields
 * follow StreamBindingAnnotation bindings, and restoreTransientState runs after reading. They also
 * cover an object that appears twice staying a single object, and refusals: a non-Serializable
 * argument, a reply that cannot be written, and an IOException when Streamer reads a value back
 * directly.
 */
package com.fenvidor.rsb;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class StreamerTest {
	/**
	 * BLUE has its own body, so it is an anonymous subclass of Color; the round trip must still
	 * yield the constant Color.BLUE.
	 */
	public enum Color { RED, GREEN, BLUE { public String toString() { return "blue"; } } }

	public static class Holder implements Serializable {
		public String name;
		public Inner inner;
		public transient boolean restored;
		/**
		 * Each binding is checked with a value near its limit: -5 through INT, 3000000000 (above
		 * the signed int maximum 2147483647) through UINT, 65000 through USHORT, 200 through
		 * UBYTE, while TRANSIENT sends nothing.
		 */
		@StreamBindingAnnotation(streamType = TypeBinding.INT) public long asInt;
		@StreamBindingAnnotation(streamType = TypeBinding.INT) public Long boxed;
		@StreamBindingAnnotation(streamType = TypeBinding.UINT) public long unsignedInt;
		@StreamBindingAnnotation(streamType = TypeBinding.USHORT) public int unsignedShort;
		@StreamBindingAnnotation(streamType = TypeBinding.UBYTE) public int unsignedByte;
		@StreamBindingAnnotation(streamType = TypeBinding.TRANSIENT) public int skipped;

		/**
		 * Runs on the reading side after the fields are set; the test sees it through restored,
		 * which as a transient field is otherwise not sent.
		 */
		public void restoreTransientState() { restored = true; }

		public class Inner implements Serializable {
			public String text;
		}
	}

	/** Its narrowed field is emptied when read, so the reply cannot be written. */
	public static class Emptied implements Serializable {
		@StreamBindingAnnotation(streamType = TypeBinding.INT) public Integer number = 1;

		public void restoreTransientState() { number = null; }
	}

	/** Written by its own methods only: the field is not public, so the field path would lose it. */
	public static class Reversed implements Streamable {
		String text;

		/**
		 * "abc" is written as "cba" and reversed again on reading, so the original text comes back
		 * only if both methods run.
		 */
		public void writeObjectData(Registry registry, DataOutput out, Map<Object, Integer> set) {
			try { out.writeUTF(new StringBuilder(text).reverse().toString()); } catch (IOException e) { throw new RuntimeException(e); }
		}

		public void readObjectData(Registry registry, DataInput in, List<Object> set) {
			try { text = new StringBuilder(in.readUTF()).reverse().toString(); } catch (IOException e) { throw new RuntimeException(e); }
		}
	}

	@Test(timeout = 10000)
	public void valuesRoundTrip() throws Exception {
		RemoteTest.Service service = RemoteTest.connect(new RemoteTest.ServiceImpl());
		Timestamp stamp = new Timestamp(5);
		// Nanos below the millisecond must survive, not only the millisecond time.
		stamp.setNanos(123456789);
		Object[] simple = { null, "text", 7, 7L, (byte) 7, (short) 7, 7.5, 7.5f, true, 'c', Color.GREEN, Color.BLUE, new Date(5),
				stamp, Locale.CANADA_FRENCH, TimeZone.getTimeZone("Europe/Paris"), Currency.getInstance("EUR"), String.class,
				new BigDecimal("1.25") };
		// Compared element by element, so each value, null included, must come back equal to the
		// one sent.
		assertArrayEquals(simple, (Object[]) service.echo(simple));
		assertArrayEquals(new int[] { 1, -2 }, (int[]) service.echo(new int[] { 1, -2 }));
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("a", 1);
		assertEquals(map, service.echo(map));
		// Views and wrappers that the reader cannot create arrive as plain collections.
		assertEquals(Arrays.asList("a", "b"), service.echo(Arrays.asList("a", "b")));
		assertEquals(map, service.echo(Collections.unmodifiableMap(map)));
		assertEquals(map.keySet(), service.echo(map.keySet()));
		Reversed reversed = new Reversed();
		reversed.text = "abc";
		assertEquals("abc", ((Reversed) service.echo(reversed)).text);

		Holder h = new Holder();
		h.name = "h";
		h.inner = h.new Inner();
		h.inner.text = "in";
		h.asInt = -5;
		h.boxed = 7L;
		h.unsignedInt = 3000000000L;
		h.unsignedShort = 65000;
		h.unsignedByte = 200;
		h.skipped = 9;
		@SuppressWarnings("unchecked")
		List<Object> back = (List<Object>) service.echo(new ArrayList<Object>(Arrays.asList(h, h)));
		// An ArrayList arrives as an ArrayList, not as another list type.
		assertTrue(back instanceof ArrayList);
		assertSame(back.get(0), back.get(1));
		Holder r = (Holder) back.get(0);
		assertEquals("h", r.name);
		assertEquals("in", r.inner.text);
		assertTrue(r.restored);
		assertEquals(-5, r.asInt);
		assertEquals(Long.valueOf(7), r.boxed);
		assertEquals(3000000000L, r.unsignedInt);
		assertEquals(65000, r.unsignedShort);
		assertEquals(200, r.unsignedByte);
		// The TRANSIENT field is not sent, so 9 comes back as the default 0.
		assertEquals(0, r.skipped);
	}

	@Test(timeout = 10000)
	public void refusals() throws Exception {
		RemoteTest.Service service = RemoteTest.connect(new RemoteTest.ServiceImpl());
		try {
			// A plain Object is not Serializable, and the call fails with RemoteException.
			service.echo(new Object());
			fail();
		} catch (RemoteException e) {
			// not Serializable
		}
		try {
			// Emptied reaches the service, but the reply cannot be written, and the caller gets a
			// RemoteException.
			RemoteTest.<RemoteTest.Service>connect(new RemoteTest.ServiceImpl()).echo(new Emptied());
			fail();
		} catch (RemoteException e) {
			// the call fails instead of waiting for ever
		}

		Registry registry = new Registry(1, new RemoteManager(null), null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing the AtomicReference succeeds, but reading it back fails with an IOException
		// whose message mentions "heavy".
		Streamer.writeObject(registry, new AtomicReference<Object>(Color.RED), new DataOutputStream(bytes));
		try {
			Streamer.readObject(registry, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("heavy"));
		}
	}
}
