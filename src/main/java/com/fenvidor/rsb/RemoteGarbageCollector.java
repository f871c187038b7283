/*
 * Runs one daemon thread, started when the class is initialised, that loops over the registered
 * registries until interrupted. Each round sends keep-alives for every live registry holding weak
 * references, spacing the sends so the round lasts about sleepInterval. It then drops exported
 * objects whose keep-alive timestamp is too old. Registries join and leave through register and
 * unregister. The synchronized list is copied at the start of each round, so a change takes effect
 * from the next round.
 */
package com.fenvidor.rsb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Periodically sends keep-alives for the weak references of all registries
 * and removes the exported objects whose keep-alive has expired.
 */
final class RemoteGarbageCollector extends Thread {
	
	private static RemoteGarbageCollector instance;
	private static int sleepInterval = 180000;
	
	static {
		instance = new RemoteGarbageCollector();
		instance.start();
	}
	
	public static RemoteGarbageCollector getInstance() {
		return instance;
	}

	private List<Registry> registries;
	
	protected RemoteGarbageCollector() {
		super("RemoteGC");
		setDaemon(true);
		registries = Collections.synchronizedList(new ArrayList<Registry>());
	}
	
	/**
	 * @param registry
	 */
	final void register(Registry registry) {
		registries.add(registry);
	}
	
	final void unregister(Registry registry) {
		registries.remove(registry);
	}
	
	@Override
	public final void run() {
		try {
			while (true) {
				List<Registry> aliveRegistries = new ArrayList<Registry>(
						registries);
				int size;
				if ((size = aliveRegistries.size()) > 0) {
					for (Registry registry: aliveRegistries) {
						Set<IntPair> weakRefs = registry.getWeakRefs();
						// A failed keep-alive for one registry is ignored, so the remaining
						// registries still get theirs this round.
						try {
							if ((!registry.destroyed) && (!weakRefs.isEmpty())) {
								registry.sendKeepAlive(weakRefs);
							}
						} catch (Exception ex) {}
						// With 3 registries and 180000 ms, each send is followed by a 60000 ms
						// sleep, so a round still takes about 180000 ms.
						Thread.sleep(sleepInterval / size);
					}
				} else { //empty round
					Thread.sleep(sleepInterval / 2);
				}
				
				//clear remote exported objects
				long currentTime = System.currentTimeMillis();
				for (Registry registry : aliveRegistries) {
					synchronized (registry) {
						List<Object> objSet = new ArrayList<Object>(registry.
								exportedObjects.values());
						for (Object service : objSet) {
							Handler h = Registry.handlerOf(service);
							// An object expires once 180000 * 2 + 10000 = 370000 ms pass after its
							// last keep-alive timestamp.
							long idleTime = h.getKeepAliveTimestamp() + 
									(sleepInterval << 1L) + 10000L; //10 seconds
							if (idleTime < currentTime) {
								registry.exportedObjects.remove(h.getObjUID());
								if (Registry.debug) {
									System.out.println("rgc.destroy: " + 
											h.getObject());
								}
							}
						}
					}
				}
			}
		} catch (InterruptedException ex) {
		}
	}
}
