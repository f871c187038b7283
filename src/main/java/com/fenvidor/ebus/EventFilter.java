/*
 * Return false to leave destination out of an event proxy.
 */
package com.fenvidor.ebus;

public interface EventFilter {
public boolean filter(Object source,Object destination);
}
