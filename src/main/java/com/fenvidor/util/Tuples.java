/*
 * Converts between maps and lists of Tuple2 pairs, keeping iteration order in both directions.
 */
package com.fenvidor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tuples
{
	public static <K, V> List<Tuple2<K, V>> map2PairList(Map<K, V> input)
	{
		List<Tuple2<K, V>> output = new ArrayList<>(input.size());

		for (Map.Entry<K, V> entry : input.entrySet())
		{
			output.add(new Tuple2<>(entry.getKey(), entry.getValue()));
		}

		return output;
	}

	public static <K, V> Map<K, V> pairList2Map(List<Tuple2<K, V>> input)
	{
		Map<K, V> output = new LinkedHashMap<>(input.size());

		for (Tuple2<K, V> entry : input)
		{
			// On a repeated key the later value wins but the key keeps its first position, e.g.
			// (a,1),(b,2),(a,3) yields {a=3, b=2}.
			output.put(entry.get0(), entry.get1());
		}

		return output;
	}
}
