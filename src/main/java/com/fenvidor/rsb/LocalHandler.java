package com.fenvidor.rsb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handler for local objects.
 */
final class LocalHandler extends Handler {
	
	/**
	 * @param objUID
	 * @param service
	 */
	public LocalHandler(IntPair objUID, Object service, 
			boolean overridesEquals, boolean overridesHashCode) {
		// A local handler holds the target object and has no routing registry.
		super(objUID, service, null, overridesEquals, overridesHashCode);
	}

	/**
	 * Executes a local method.
	 */
	public final Object invoke(Object proxy, Method method, Object[] args) 
		throws Throwable {
		// Calls the method reflectively on the wrapped object, in the calling thread; what the
		// method throws reaches the caller as it was thrown.
		try {
			return method.invoke(object, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
