/*
 * Drives task scripts through TaskRunner from outside their package. Scripts are built from small
 * anonymous Task and Check classes that append to a shared log or bump a counter. The script tests
 * step the runner and compare the log with the expected order. The assertions pin down that step
 * returns false at each yield and true once the script ends, that a WhileTask evaluates its check
 * before every pass, and that the Check combinators give the usual truth tables, with and skipping
 * its right side.
 */
package com.fenvidor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.fenvidor.fsm.Check;
import com.fenvidor.fsm.SequenceTask;
import com.fenvidor.fsm.Task;
import com.fenvidor.fsm.TaskRunner;
import com.fenvidor.fsm.TaskState;
import com.fenvidor.fsm.WhileTask;
import com.fenvidor.fsm.YeldTask;

/** Builds and runs scripts from outside com.fenvidor.fsm, as a caller does. */
public class TaskScriptTest {
	/**
	 * Names appended in run order by record tasks and by the logging check; JUnit builds a fresh
	 * instance per test, so it starts empty in each.
	 */
	private final List<String> log = new ArrayList<String>();
	/**
	 * Raised by the counting task and check; zero at the start of each test.
	 */
	private int counter;

	/**
	 * The returned task logs its name and returns true, so it completes in one go and never makes
	 * the runner stop.
	 */
	private Task record(final String name) {
		return new Task() {
			protected boolean execute(TaskState state, int depth) {
				log.add(name);
				return true;
			}
		};
	}

	private static Check constant(final boolean value) {
		return new Check() {
			public boolean eval() { return value; }
		};
	}

	@Test
	public void sequenceResumesAfterYield() {
		// First step runs "a" and stops at the yield, returning false; the second resumes after
		// the yield, runs only "b" and returns true, so "a" is not logged twice.
		TaskRunner runner = new TaskRunner(new SequenceTask(Arrays.asList(record("a"), new YeldTask(), record("b"))));
		assertFalse(runner.step());
		assertEquals(Arrays.asList("a"), log);
		assertTrue(runner.step());
		assertEquals(Arrays.asList("a", "b"), log);
	}

	@Test
	public void whileLoopInSequence() {
		Check below2 = new Check() {
			public boolean eval() {
				log.add("check");
				return counter < 2;
			}
		};
		Task count = new Task() {
			protected boolean execute(TaskState state, int depth) {
				counter++;
				return true;
			}
		};
		// Step one logs start, check (0 < 2), counts to 1, logs body and yields; step two resumes,
		// checks (1 < 2), counts to 2, logs body and yields; step three checks (2 < 2 fails) and
		// logs end, returning true.
		TaskRunner runner = new TaskRunner(new SequenceTask(Arrays.asList(record("start"),
				new WhileTask.WhileDef(below2).Do(count, record("body"), new YeldTask()), record("end"))));
		assertFalse(runner.step());
		assertFalse(runner.step());
		assertTrue(runner.step());
		assertEquals(Arrays.asList("start", "check", "body", "check", "body", "check", "end"), log);

		log.clear();
		// A check that is false at once skips the body, so the whole script finishes in a single
		// step.
		assertTrue(new TaskRunner(new SequenceTask(Arrays.asList(
				new WhileTask.WhileDef(constant(false)).Do(record("never")), record("after")))).step());
		assertEquals(Arrays.asList("after"), log);
	}

	@Test
	public void checkCombinators() {
		Check t = constant(true), f = constant(false);
		assertFalse(t.not().eval());
		assertTrue(t.and(t).eval());
		assertFalse(t.and(f).eval());
		assertTrue(f.or(t).eval());
		assertFalse(f.or(f).eval());
		assertTrue(t.xor(f).eval());
		assertFalse(t.xor(t).eval());
		Check counted = new Check() {
			public boolean eval() { counter++; return true; }
		};
		// With a false left side, and returns false without evaluating the right check, so counter
		// stays at zero.
		assertFalse(f.and(counted).eval());
		assertEquals(0, counter);
	}
}
