package com.fenvidor.fsm;

/**
 * Runs a task script step by step; each step resumes after the last yield.
 */
public class TaskRunner {
	private Task root;
	/**
	 * Kept across calls to step, so each step resumes where the previous yield stopped.
	 */
	private TaskState state=new TaskState();
	
	public TaskRunner(Task root) { this.root=root; }
	
	/**
	 * Returns true when the script has finished, false when it stopped at a yield.
	 */
	public boolean step() { return(root.execute(state,0)); }
}
