/*
 * Pairs two ints as a value key whose fields are set only by the constructor. Equality compares
 * both fields in order, and the hash is the XOR of the two.
 */
package com.fenvidor.rsb;

final class IntPair {
	private int first;
	private int second;
	
	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}

	public final int getSecond() {
		return second;
	}

	public final int getFirst() {
		return first;
	}
	
	@Override
	public final int hashCode() {
		// Integer hashes to its own value, so (2,5) and (5,2) both hash to 2^5 = 7 yet stay
		// unequal.
		return new Integer(first ^ second).hashCode();
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof IntPair) {
			IntPair other = (IntPair)obj;
			if ((other.second == second) && (other.first == first)) {
				return true;
			}
			
			return false;
		}
		
		return false;
	}

	@Override
	public final String toString() {
		return new StringBuilder("(").append(first).append(":").
				append(second).append(")").toString();
	}
}
