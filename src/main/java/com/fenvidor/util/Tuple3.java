/*
 * Pair extended with a third public field; the empty constructor leaves all three null.
 */
package com.fenvidor.util;

@SuppressWarnings("serial")
public class Tuple3<V0, V1, V2> extends Tuple2<V0, V1>
{
	public V2 _2;

	public Tuple3(V0 v0, V1 v1, V2 v2)
	{
		super(v0, v1);
		_2 = v2;
	}
	
	public V2 get2()
	{
		return _2;
	}

	public Tuple3()
	{
	}
}
