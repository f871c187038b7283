/*
 * Generic single-method listener that receives one object of type E.
 */
package com.fenvidor.util;

public interface Callback<E>
{
	public void callback(E object);
}
