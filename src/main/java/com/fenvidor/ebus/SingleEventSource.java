/*
 * Binds a DefaultEventSource to one event interface, so listeners register without a type argument
 * and subclasses fire events through syncEvent or asyncEvent.
 */
package com.fenvidor.ebus;

public class SingleEventSource<T> extends DefaultEventSource {
	private Class<T> type;
	
	protected SingleEventSource(Class<T> type) {
		this.type=type;
	}
	
	public void addListener(T listener) { addListener(this.type,listener); }
	public void removeListener(T listener) { removeListener(this.type,listener); }
	
	protected T syncEvent() { return(syncEvent(this.type)); }
	protected T asyncEvent() { return(asyncEvent(this.type)); }
}
