package com.fenvidor.util;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Used as a shortcut to generate IDs for different objects.
 */
public class UidGenerator
{
	/**
	 * IDs by their object.
	 */
	private Map<Object, Number> idsByObject = new WeakHashMap<>();
	
	/**
	 * Objects by their ID.
	 */
	private Map<Number, Object> objectsById = new WeakReferenceMap<>();
	
	/**
	 * The last ID that was assigned to an object.
	 */
	private long lastId = 0;
	
	/**
	 * Gets the first available byte ID.
	 * 
	 * @param o The object of the new ID.
	 * @return The first available ID.
	 */
	public synchronized byte genByteId(Object o)
	{
		// An object that already has an ID gets it back, narrowed to the requested width.
		Number id = idsByObject.get(o);
		
		if (id != null)
		{
			return id.byteValue();
		}
		
		// All widths share one counter; starting at the last value, the search wraps round the
		// type's range, e.g. from 127 to -128 for bytes.
		byte stopId = (byte) lastId;

		byte newId;

		// Scans for a free ID; coming back to the starting value means every ID is taken.
		do
		{
			lastId++;

			newId = (byte) lastId;

			if (newId == stopId)
			{
				throw new RuntimeException("ID space is full");
			}
		}
		while (objectsById.containsKey(newId));

		// Keys are held weakly on both sides, so IDs become free again once their objects are
		// collected.
		idsByObject.put(o, newId);
		objectsById.put(newId, o);

		return newId;
	}
	
	/**
	 * Gets the first available short ID.
	 * 
	 * @param o The object of the new ID.
	 * @return The first available ID.
	 */
	public synchronized short genShortId(Object o)
	{
		Number id = idsByObject.get(o);
		
		if (id != null)
		{
			return id.shortValue();
		}
		
		short stopId = (short) lastId;

		short newId;

		do
		{
			lastId++;

			newId = (short) lastId;

			if (newId == stopId)
			{
				throw new RuntimeException("ID space is full");
			}
		}
		while (objectsById.containsKey(newId));

		idsByObject.put(o, newId);
		objectsById.put(newId, o);

		return newId;
	}
	
	/**
	 * Gets the first available int ID.
	 * 
	 * @param o The object of the new ID.
	 * @return The first available ID.
	 */
	public synchronized int genIntId(Object o)
	{
		Number id = idsByObject.get(o);
		
		if (id != null)
		{
			return id.intValue();
		}
		
		int stopId = (int) lastId;

		int newId;

		do
		{
			lastId++;

			newId = (int) lastId;

			if (newId == stopId)
			{
				throw new RuntimeException("ID space is full");
			}
		}
		while (objectsById.containsKey(newId));

		idsByObject.put(o, newId);
		objectsById.put(newId, o);

		return newId;
	}
	
	/**
	 * Gets the first available long ID.
	 * 
	 * @param o The object of the new ID.
	 * @return The first available ID.
	 */
	public synchronized long genLongId(Object o)
	{
		Number id = idsByObject.get(o);
		
		if (id != null)
		{
			return id.longValue();
		}
		
		// With long IDs the search only comes back to its start after the full 2^64 range.
		long stopId = lastId;

		long newId;

		do
		{
			lastId++;

			newId = lastId;

			if (newId == stopId)
			{
				throw new RuntimeException("ID space is full");
			}
		}
		while (objectsById.containsKey(newId));

		idsByObject.put(o, newId);
		objectsById.put(newId, o);

		return newId;
	}
}
