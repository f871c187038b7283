/*
 * Triple extended with a fourth public field and getter; the empty constructor leaves every field
 * null.
 */
package com.fenvidor.util;

@SuppressWarnings("serial")
public class Tuple4<V0, V1, V2, V3> extends Tuple3<V0, V1, V2>
{
	public V3 _3;

	public Tuple4(V0 v0, V1 v1, V2 v2, V3 v3)
	{
		super(v0, v1, v2);
		_3 = v3;
	}
	
	public V3 get3()
	{
		return _3;
	}

	public Tuple4()
	{
	}
}
