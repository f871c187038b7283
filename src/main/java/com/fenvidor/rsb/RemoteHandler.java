package com.fenvidor.rsb;

import java.lang.reflect.Method;

/**
 * Invoke remote methods using the underlying registry.
 */
final class RemoteHandler extends Handler {
	/**
	 * @param objUID
	 * @param interfaces
	 * @param registry
	 */
	public RemoteHandler(IntPair objUID, Class<?>[] interfaces, 
			Registry registry,
			boolean overridesEquals, boolean overridesHashCode) {
		// A remote handler has no local object; calls are routed through the registry.
		super(objUID, null, registry, overridesEquals, overridesHashCode);
	}

	/**
	 * Executes a remote method.
	 * It also treats the java.lang.Object methods from the 
	 * request side in order to avoid useless callbacks.
	 */
	public final Object invoke(Object proxy, Method method, Object[] args) 
		throws Throwable {
		//equals and hashCode are answered locally unless overridden
		if ((!overridesEquals) && method.getName().equals("equals") && 
				(args != null) &&
				(args.length == 1) && 
				(args[0] == null || 
				Object.class.isAssignableFrom(args[0].getClass()))) {
			// Identity comparison of proxies, answered without a remote round trip.
			return proxy == args[0];
		} else if ((!overridesHashCode) && 
				method.getName().equals("hashCode") && 
				((args == null) || (args.length == 0))) {
			return System.identityHashCode(proxy);
		}
		
		int methodIdx = ClassResolver.getMethodIdx(method);
		// Only void methods that declare no exceptions can be sent without waiting, because the
		// caller gets neither a result nor an error back.
		boolean isAsync = (method.
				getExceptionTypes().length == 0) && method.
				getReturnType().equals(void.class); 
		// When the registry does not allow async calls, even such methods go through the blocking
		// sendCall.
		if (isAsync && (routeReg.isAllowAsyncCalls())) {
			routeReg.sendAsyncCall(getObjUID(), method, methodIdx, args);
			return null;
		} else {
			return routeReg.sendCall(getObjUID(), method, 
					methodIdx, args);
		}
		
	}
}
