/*
 * Map that holds each value only through a weak reference, so an entry can disappear once no other
 * strong reference to its value remains. refs maps keys to references, keysByRef maps each current
 * reference back to its key, and the queue collects references the collector has cleared.
 * purgeCleared drains that queue at the start of most operations and deletes the matching keys.
 * entrySet and values build copies of surviving values; keySet exposes the key view of refs
 * directly.
 */
package com.fenvidor.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WeakReferenceMap<K, V> implements Map<K, V>
{
	private Map<K, WeakReference<V>> refs = new HashMap<>();

	/**
	 * Reference keys compare by identity, so each cleared reference finds exactly the key it was
	 * stored under.
	 */
	private Map<WeakReference<V>, K> keysByRef = new HashMap<>();

	private ReferenceQueue<V> queue = new ReferenceQueue<>();

	@Override
	public int size()
	{
		purgeCleared();
		return refs.size();
	}

	@Override
	public boolean isEmpty()
	{
		purgeCleared();
		return refs.isEmpty();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return refs.containsKey(key);
	}

	@Override
	public void clear()
	{
		purgeCleared();
		refs.clear();
		keysByRef.clear();
	}

	@Override
	public V put(K key, V value)
	{
		purgeCleared();

		WeakReference<V> ref = new WeakReference<V>(value, queue);

		keysByRef.put(ref, key);

		WeakReference<V> oldRef = refs.put(key, ref);

		// Unlinking the replaced reference keeps its later enqueueing from deleting the entry just
		// stored under that key.
		keysByRef.remove(oldRef);

		return oldRef == null ? null : oldRef.get();
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key)
	{
		purgeCleared();

		WeakReference<V> ref = refs.get(key);

		// Returns null for an absent key and also for a collected value not yet purged.
		return ref == null ? null : ref.get();
	}

	@Override
	public V remove(Object key)
	{
		purgeCleared();

		WeakReference<V> ref = refs.remove(key);

		keysByRef.remove(ref);

		return ref == null ? null : ref.get();
	}

	/**
	 * Removes the entries whose values have been cleared by the garbage collector.
	 */
	private void purgeCleared()
	{
		for (Reference<?> ref; (ref = queue.poll()) != null;)
		{
			@SuppressWarnings("unchecked")
			Object keyByRef = keysByRef.remove(ref);
			
			// No key means the reference had already been replaced or removed, so nothing is
			// deleted.
			if (keyByRef != null)
			{
				refs.remove(keyByRef);
			}
		}
	}

	@Override
	public boolean containsValue(Object value)
	{
		purgeCleared();

		for (WeakReference<V> ref : refs.values())
		{
			if (ref != null && value.equals(ref.get()))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet()
	{
		purgeCleared();

		HashMap<K, V> cache = new HashMap<>();

		for (Map.Entry<K, WeakReference<V>> entry : refs.entrySet())
		{
			WeakReference<V> ref = entry.getValue();

			if (ref.get() != null)
			{
				cache.put(entry.getKey(), ref.get());
			}
		}

		return cache.entrySet();
	}

	@Override
	public Set<K> keySet()
	{
		purgeCleared();

		return refs.keySet();
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map)
	{
		for (Entry<? extends K, ? extends V> entry : map.entrySet())
		{
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Collection<V> values()
	{
		purgeCleared();

		ArrayList<V> values = new ArrayList<>();

		for (WeakReference<V> ref : refs.values())
		{
			V value;

			if ((value = ref.get()) != null)
			{
				values.add(value);
			}
		}

		return values;
	}
}
