/*
 * Registers listeners on the default EventBus with this object as their specific source, and
 * returns proxies that fire an event interface's methods on those listeners, synchronously or
 * asynchronously.
 */
package com.fenvidor.ebus;

/**
 * Default implementation of {@link EventSource}. 
 */
public class DefaultEventSource implements EventSource {
  public void addListener(Class type, Object listener) { EventBus.getDefault().addListener(this, type, listener); }
public void removeListener(Class type, Object listener) { EventBus.getDefault().removeListener(this, type, listener); }
public void disposeListener(Object listener) { EventBus.getDefault().removeListener(this, listener); }

public<T> T syncEvent(Class<T> type) { return EventBus.getDefault().sync(this, type); }
public<T> T asyncEvent(Class<T> type) { return EventBus.getDefault().async(this, type); }
}
