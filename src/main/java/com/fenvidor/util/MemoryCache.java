/*
 * Map whose values are held through soft references, so the garbage collector may drop them under
 * memory pressure while their keys remain until purged. refs maps each key to its reference,
 * keysByRef maps each current reference back to its key, and the queue receives references once
 * their values are cleared. Most operations first call purgeCleared, which drains the queue and
 * deletes the matching keys. entrySet and values return copies holding only reachable values,
 * while keySet returns the key view of refs itself.
 */
package com.fenvidor.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MemoryCache<K, V> implements Map<K, V>
{
    private Map<K, SoftReference<V>> refs = new HashMap<>();
    
    /**
     * Keyed by reference identity, since Reference does not override equals, so a cleared
     * reference leads back to its own key.
     */
    private Map<SoftReference<V>, K> keysByRef = new HashMap<>();
    
    private ReferenceQueue<V> queue = new ReferenceQueue<>();

    public int size()
    {
        purgeCleared();
        return refs.size();
    }

    public boolean isEmpty()
    {
        return refs.isEmpty();
    }

    public boolean containsKey(Object key)
    {
        return refs.containsKey(key);
    }

    public void clear()
    {
        purgeCleared();
        refs.clear();
        keysByRef.clear();
    }

    public V put(K key, V value)
    {
        purgeCleared();

        SoftReference<V> ref = new SoftReference<V>(value, queue);
        
        keysByRef.put(ref, key);

        SoftReference<V> oldRef = refs.put(key, ref);
        
        // Drops the replaced reference's back-link, so when that old reference is later enqueued,
        // purgeCleared finds no key and leaves the new entry under the same key intact.
        keysByRef.remove(oldRef);
        
        return oldRef == null ? null : oldRef.get();
    }

    @SuppressWarnings("unchecked")
    public V get(Object key)
    {
        purgeCleared();
        
        SoftReference<V> ref = refs.get(key);

        // Null means either no entry or a value already collected but not yet purged.
        return ref == null ? null : ref.get();
    }

    public V remove(Object key)
    {
        purgeCleared();
        
        SoftReference<V> ref = refs.remove(key);
        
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
            
            // Null when the reference was already replaced or removed, so the key now belongs to a
            // newer entry or to none.
            if (keyByRef != null)
            {
            	refs.remove(keyByRef);
            }
        }
    }

    public boolean containsValue(Object value)
    {
    	purgeCleared();

		for (SoftReference<V> ref : refs.values())
		{
			if (ref != null && value.equals(ref.get()))
			{
				return true;
			}
		}

		return false;
    }

    public Set<java.util.Map.Entry<K, V>> entrySet()
    {
    	purgeCleared();
    	
    	HashMap<K, V> cache = new HashMap<>();
    	
		for (Map.Entry<K, SoftReference<V>> entry : refs.entrySet())
		{
			SoftReference<V> ref = entry.getValue();
			
			if (ref.get() != null)
			{
				cache.put(entry.getKey(), ref.get());
			}
		}
    	
    	return cache.entrySet();
    }

    public Set<K> keySet()
    {
    	purgeCleared();
    	
    	return refs.keySet();
    }

    public void putAll(Map<? extends K, ? extends V> map)
    {
    	for (Entry<? extends K, ? extends V> entry : map.entrySet())
    	{
    		put(entry.getKey(), entry.getValue());
    	}
    }

    public Collection<V> values()
    {
    	purgeCleared();

    	ArrayList<V> values = new ArrayList<>();
    	
		for (SoftReference<V> ref : refs.values())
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
