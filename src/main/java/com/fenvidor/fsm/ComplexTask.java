/*
 * Runs child tasks in the order getNextTaskIdx gives, keeping one TaskState stack entry per
 * nesting depth so a run that yields can later resume.
 */
package com.fenvidor.fsm;

import java.util.List;

public abstract class ComplexTask extends Task {
	protected transient List<Task> tasks;
	
	public ComplexTask(List<Task> tasks) { this.tasks=tasks; }
	
	protected boolean execute(TaskState state,final int depth) {
		int taskIdx=-1;
		if(depth<=state.stack.size()-1) {
			taskIdx=state.stack.get(depth);
			// At the deepest entry the child there yielded, so move past it; otherwise re-enter
			// that child so it resumes.
			if(depth==state.stack.size()-1) {
				state.stack.pop();
				taskIdx=getNextTaskIdx(taskIdx);
				state.stack.push(taskIdx);
			}
		} else {
			taskIdx=getNextTaskIdx(-1);
			state.stack.push(taskIdx);
		}
		while(taskIdx>=0&&taskIdx<tasks.size()) {
			if(!tasks.get(taskIdx).execute(state, depth+1)) {
				// A yield leaves the stack in place for the next execute.
				return(false);
			}
			state.stack.pop();
			taskIdx=getNextTaskIdx(taskIdx);
			state.stack.push(taskIdx);
		}
		state.stack.pop();
		return(true);
	}
	
	protected abstract int getNextTaskIdx(int currentIdx);
}
