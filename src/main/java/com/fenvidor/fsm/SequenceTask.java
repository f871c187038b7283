/*
 * Runs its children once each, in list order, starting at index zero.
 */
package com.fenvidor.fsm;

import java.util.List;

public class SequenceTask extends ComplexTask {
	public SequenceTask(List<Task> tasks) {
		super(tasks);
	}

	@Override
	protected int getNextTaskIdx(int current) {
		return(current+1);
	}
}
