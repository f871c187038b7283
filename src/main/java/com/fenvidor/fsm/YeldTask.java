/*
 * Returning false pauses the enclosing ComplexTask, which resumes after this task.
 */
package com.fenvidor.fsm;

public class YeldTask extends Task {

	@Override
	protected boolean execute(TaskState state,int depth) {
		return(false);
	}
}
