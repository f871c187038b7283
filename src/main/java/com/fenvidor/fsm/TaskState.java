/*
 * Holds a run's resumable position: the stack onto which ComplexTask pushes child indices.
 */
package com.fenvidor.fsm;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public final class TaskState {
	public Stack<Integer> stack=new Stack<Integer>();
	public Object value;
	
	public List<Object> history=new ArrayList<Object>();
}
