/*
 * Lets callers add or remove listeners by event interface type.
 */
package com.fenvidor.ebus;

public interface EventSource {
public void addListener(Class<?> type,Object listener);
public void removeListener(Class<?> type,Object listener);
public void disposeListener(Object listener);
}
