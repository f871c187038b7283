/*
 * Holds the per-object state for an InvocationHandler whose invoke is left to subclasses: the
 * target object, a routing Registry, an IntPair identifier and a mutable keep-alive timestamp.
 */
package com.fenvidor.rsb;

import java.lang.reflect.InvocationHandler;

public abstract class Handler implements InvocationHandler {
	protected Object object;
	protected Registry routeReg;
	protected IntPair objUID;
	protected long keepAliveTimestamp;
	protected boolean overridesEquals;
	protected boolean overridesHashCode;

	public Handler(IntPair objUID, Object object, Registry routeReg, boolean overridesEquals, boolean overridesHashCode) {
		this.object = object;
		this.routeReg = routeReg;
		this.objUID = objUID;
	}

	public Object getObject() {
		return object;
	}

	public boolean isOverridesEquals() {
		return overridesEquals;
	}

	public boolean isOverridesHashCode() {
		return overridesHashCode;
	}

	public Registry getRouteRegistry() {
		return routeReg;
	}

	public IntPair getObjUID() {
		return objUID;
	}

	/**
	 * The pair's second value is read as the object ID and its first as the registry UID.
	 */
	public int getObjID() {
		return objUID.getSecond();
	}

	public int getRegUID() {
		return objUID.getFirst();
	}

	public long getKeepAliveTimestamp() {
		return keepAliveTimestamp;
	}

	public void setKeepAliveTimestamp(long keepAliveTimestamp) {
		this.keepAliveTimestamp = keepAliveTimestamp;
	}
}
