package com.fenvidor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Helpers for Java serialization; all checked failures are rethrown unchecked.
 */
public class Serializer
{	
	/**
	 * Performs a deep copy of a given serializable object.
	 * 
	 * @param object The object to copy.
	 * @return The copied object.
	 */
	public static <T extends Serializable> T deepCopy(T object)
	{
		// Round-trips through an in-memory byte array, so every object reachable from the argument
		// must be serializable.
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeObject(object);
			os.close();

			ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			// The cast is unchecked; a mismatch shows up only where the result is used.
			T copy = (T) is.readObject();
			is.close();

			return copy;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Converts a serializable object to a byte array.
	 * 
	 * @param object The object to copy.
	 * @return The serialized byte array.
	 */
	public static <T extends Serializable> byte[] toByteArray(T object)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeObject(object);
			os.close();

			return bos.toByteArray();
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

    /**
     * Converts a byte array to a serializable object.
     * 
     * @param bytes The byte array.
     * @return The serialized object.
     */
    public static <T extends Serializable> T fromByteArray(byte[] bytes)
    {
        try
        {
            ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes));

            // Unchecked cast: the caller's T is not verified against the decoded type, so a
            // mismatch fails later at the caller.
            T object = (T) is.readObject();

            is.close();

            return object;
        }
        catch (Exception ex)
        {
			throw new RuntimeException(ex);
        }
    }
}
