/*
 * Base task: execute completes at once by returning true; an optional name replaces the default
 * toString.
 */
package com.fenvidor.fsm;

public abstract class Task {
	private String name;
	
	protected boolean execute(TaskState state,int depth) { return(true); }	
	
	public void name(String name) {this.name=name;}
	public String name() {return(name);}
	
	public String toString() {
		if(name!=null) return(name);
		else return(super.toString());
	}
}
