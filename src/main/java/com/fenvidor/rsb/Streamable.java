package com.fenvidor.rsb;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Classes implementing this interface provide the custom methods 
 * writeObjectData and readObjectData for their serialization.
 */
public interface Streamable extends Serializable {
	/**
	 * The map ties objects already written to an index, and the list in readObjectData holds
	 * objects already read, so repeated references can be matched up.
	 */
	void writeObjectData(Registry registry, DataOutput out, 
			Map<Object, Integer> set) ;	

	void readObjectData(Registry registry, DataInput in, List<Object> set);
}
