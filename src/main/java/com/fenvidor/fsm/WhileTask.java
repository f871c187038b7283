/*
 * Repeats its children while condition holds, checking it before the first child and after each
 * full pass; returning tasks.size() ends ComplexTask's loop.
 */
package com.fenvidor.fsm;

import java.util.Arrays;
import java.util.List;

public final class WhileTask extends ComplexTask {
	private Check condition;

	protected WhileTask(Check condition, List<Task> tasks) {
		super(tasks);
		this.condition=condition;
	}
	
	@Override
	protected final int getNextTaskIdx(final int currentIdx) {
		if(currentIdx==-1) {
			if(condition.eval()) return(0);
			else return(tasks.size());
		} else {
			int next=currentIdx+1;
			if(next<tasks.size()) {
				return(next);
			} else {
				if(condition.eval()) {
					return(0);
				}
			}
			return(tasks.size());
		}
	}

	public static class WhileDef {
		private Check condition;
		
		public WhileDef(final Check condition) {
			this.condition=condition;
		}
		
		/**
		 * Builder, e.g. new WhileDef(check).Do(a, b); Arrays.asList gives a fixed-size list backed
		 * by the array.
		 */
		public WhileTask Do(Task ... tasks) {
			return(new WhileTask(condition, Arrays.asList(tasks)));
		}
	}
}
