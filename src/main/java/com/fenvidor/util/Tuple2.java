/*
 * Serializable pair with public mutable fields and getters; the no-argument constructor leaves
 * both null.
 */
package com.fenvidor.util;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Tuple2<V0, V1> implements Serializable
{
	public V0 _0;
	public V1 _1;
	
	public Tuple2(V0 v0, V1 v1)
	{
		_0 = v0;
		_1 = v1;
	}
	
	public V0 get0()
	{
		return _0;
	}

	public V1 get1()
	{
		return _1;
	}

	public Tuple2()
	{
	}
}
