/*
 * Boolean conditions that compose: each combinator wraps this and its operand in a new Check
 * evaluated afresh on every eval call, and and/or short-circuit, so the right operand may be
 * skipped.
 */
package com.fenvidor.fsm;

public abstract class Check {
public abstract boolean eval();

public Check not() {
	return(new Check() {
		public final boolean eval() {
			return(!Check.this.eval());
		}
	});
}

public Check and(final Check check) {
	return(new Check() {
		public final boolean eval() {
			return(Check.this.eval()&&check.eval());
		}
	});
}

public Check or(final Check check) {
	return(new Check() {
		public final boolean eval() {
			return(Check.this.eval()||check.eval());
		}
	});
}

/**
 * Unlike and/or, evaluates both operands every time.
 */
public Check xor(final Check check) {
	return(new Check() {
		public final boolean eval() {
			return(Check.this.eval()^check.eval());
		}
	});
}
}
