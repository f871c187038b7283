/*
 * Tests small utilities: MemoryCache and WeakReferenceMap against the same Map behaviour,
 * Serializer copies and byte-array round trips, and Tuples conversions between maps and pair
 * lists. It also tests UidGenerator's int ids and its 256 byte ids, and Lock's await and signal.
 */
package com.fenvidor.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UtilTest {
	@Test
	public void caches() {
		// Both maps must give HashMap's results: put returns the previous value or null, and
		// remove returns the removed value.
		List<Map<String, Object>> maps = Arrays.<Map<String, Object>>asList(new MemoryCache<String, Object>(), new WeakReferenceMap<String, Object>());
		for (Map<String, Object> map : maps) {
			assertNull(map.put("a", "one"));
			assertEquals("one", map.put("a", "two"));
			assertEquals("two", map.get("a"));
			assertEquals("two", map.remove("a"));
			assertNull(map.get("a"));
		}
		Map<String, Object> weak = maps.get(1);
		weak.put("gone", new Object());
		// The value is referenced only by the map, so collection is repeated, up to 100 times,
		// until the entry is gone.
		for (int i = 0; i < 100 && weak.size() > 0; i++) System.gc();
		assertNull(weak.get("gone"));
		assertEquals(0, weak.size());
	}

	@Test
	public void serializerAndTuples() {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
		ArrayList<String> copy = Serializer.deepCopy(list);
		assertEquals(list, copy);
		assertNotSame(list, copy);
		assertEquals(list, Serializer.fromByteArray(Serializer.toByteArray(list)));

		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		map.put("z", 1);
		map.put("a", 2);
		List<Tuple2<String, Integer>> pairs = Tuples.map2PairList(map);
		assertEquals("z", pairs.get(0)._0);
		assertEquals(Integer.valueOf(2), pairs.get(1)._1);
		// Converting the pairs back keeps the entries and their order, z before a.
		assertEquals(new ArrayList<Object>(map.entrySet()), new ArrayList<Object>(Tuples.pairList2Map(pairs).entrySet()));
	}

	@Test
	public void uidGenerator() {
		UidGenerator ids = new UidGenerator();
		Object a = new Object();
		// The same object gets the same id each time; a different object gets a different one.
		assertEquals(ids.genIntId(a), ids.genIntId(a));
		assertNotEquals(ids.genIntId(a), ids.genIntId(new Object()));

		UidGenerator bytes = new UidGenerator();
		List<Object> kept = new ArrayList<Object>();
		try {
			// Byte ids run out after 256 objects: the 257th call throws "ID space is full", and
			// kept holds exactly the 256 that got an id.
			while (kept.size() < 300) {
				Object o = new Object();
				bytes.genByteId(o);
				kept.add(o);
			}
			fail();
		} catch (RuntimeException e) {
			assertEquals("ID space is full", e.getMessage());
			assertEquals(256, kept.size());
		}
	}

	@Test(timeout = 5000)
	public void lockAwaitsSignal() throws InterruptedException {
		Lock lock = new Lock();
		// The signalling thread needs the lock's monitor, which await gives up only once it waits.
		synchronized (lock) {
			new Thread(lock::signal).start();
			lock.await();
		}
	}
}
