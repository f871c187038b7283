/*
 * Holds the registries of connected peers by id, objects published by name, and the proxies that
 * stand for local Remote objects. getProxyFor gives each Remote object a stable numeric id and a
 * dynamic proxy backed by a LocalHandler whose reference is (localRegID, id). The object-to-id and
 * id-to-proxy maps are weak, so their entries go once the object or proxy is collected.
 * getPublicObject answers from its own table for the local id and forwards to the matching
 * Registry otherwise. Registries call back for the exec queue, published lookups, removal and the
 * uncaught-exception handler.
 */
package com.fenvidor.rsb;

import com.fenvidor.run.ExecQueue;
import com.fenvidor.util.WeakReferenceMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class RemoteManager
{
  private Map<Integer, Registry> registries;
  private int localRegID;
  /**
   * Incremented before use, so the first id handed out is 1.
   */
  private int nextObjectId;
  private ExecQueue execQueue;
  private Thread.UncaughtExceptionHandler uncaughtHandler;
  private Map<String, Object> publishedObjects;
  /**
   * A WeakHashMap keyed by the object, so lookups use its equals and hashCode.
   */
  private Map<Object, Integer> objectIds;
  private Map<Integer, Object> proxiesById;
  
  public RemoteManager(final ExecQueue execQueue) {
    this.registries = new HashMap<Integer, Registry>();
    this.nextObjectId = 0;
    this.publishedObjects = new HashMap<String, Object>();
    this.objectIds = new WeakHashMap<Object, Integer>();
    this.proxiesById = new WeakReferenceMap<Integer, Object>();
    this.execQueue = execQueue;
  }
  
  public RemoteManager(final ExecQueue execQueue, final int localRegID) {
    this(execQueue);
    this.localRegID = localRegID;
  }
  
  public int getLocalRegID() {
    return this.localRegID;
  }
  
  public void setLocalRegID(final int localRegID) {
    this.localRegID = localRegID;
  }
  
  public ExecQueue getExecQueue() {
    return this.execQueue;
  }
  
  public synchronized Registry getRegistry(final int registryId) {
    return this.registries.get(new Integer(registryId));
  }
  
  public synchronized Registry getRegistryForObject(final Object object) {
    // Only proxies whose handler is a Handler have a route registry; any other object gives null.
    if (Proxy.isProxyClass(object.getClass())) {
      InvocationHandler invocationHandler;
      if ((invocationHandler = Proxy.getInvocationHandler(object)) != null && invocationHandler instanceof Handler) {
        return ((Handler)invocationHandler).getRouteRegistry();
      }
    }
    return null;
  }
  
  public synchronized void removeRegistry(final int registryID) {
    this.registries.remove(new Integer(registryID));
  }
  
  /**
   * An existing registry with the same id is replaced in the map.
   */
  public synchronized Registry createRemoteRegistry(final int registryId, final Transport transport) {
    final Registry registry = new Registry(registryId, this, transport);
    this.registries.put(new Integer(registryId), registry);
    return registry;
  }
  
  public synchronized Registry createRemoteRegistry(final Transport transport) {
    // Picks the lowest free id from 1 to 32767, skipping the local id; with ids 1 and 2 in use and
    // localRegID 3, it returns 4.
    for (int i = 1; i < 32768; ++i) {
      if (!this.registries.containsKey(new Integer(i)) && i != this.localRegID) {
        return this.createRemoteRegistry(i, transport);
      }
    }
    throw new RuntimeException("Registry list is full!");
  }
  
  public synchronized void publishObject(final String name, final Object object) {
    this.publishedObjects.put(name, object);
  }
  
  public synchronized Object unpublishObject(final String name) {
    return this.publishedObjects.remove(name);
  }
  
  public Object getPublicObject(final int targetRegID, final String name) throws RemoteException {
    // A local lookup reads the table directly; a remote one blocks until the peer replies or the
    // registry is destroyed.
    if (targetRegID == this.localRegID) {
      synchronized (this) {
        return this.publishedObjects.get(name);
      }
    }
    final Registry target;
    if ((target = this.getRegistry(targetRegID)) != null) {
      return target.lookupPublicObject(name);
    }
    return null;
  }
  
  final synchronized Object getProxyFor(final Object object) {
    if (!(object instanceof Remote)) {
      throw new RuntimeException("Object does not implements Remote interface!");
    }
    Integer objectId;
    if ((objectId = this.objectIds.get(object)) != null) {
      Object prevProxy;
      // When the proxy has been collected but the object is still known, a new proxy is made under
      // the same id, so references held by peers stay valid.
      if ((prevProxy = this.proxiesById.get(objectId)) != null) {
        return prevProxy;
      }
      final Object proxy = this.createProxy(object, objectId);
      this.objectIds.put(object, objectId);
      this.proxiesById.put(objectId, proxy);
      return proxy;
    }
    else {
      do {
        // Skips ids whose proxies are still alive; with nextObjectId 4 and id 5 taken, the object
        // gets 6.
        ++this.nextObjectId;
      } while (this.proxiesById.containsKey(this.nextObjectId));
      objectId = this.nextObjectId;
      final Object proxy = this.createProxy(object, objectId);
      this.objectIds.put(object, objectId);
      this.proxiesById.put(objectId, proxy);
      return proxy;
    }
  }
  
  private Object createProxy(final Object object, final int proxyId) {
    final IntPair reference = new IntPair(this.localRegID, proxyId);
    // Bits 0x1 and 0x2 of the ClassResolver flags are passed to LocalHandler as its two booleans.
    final int flags = ClassResolver.overridesMethods(object.getClass());
    final LocalHandler localHandler = new LocalHandler(reference, object, (flags & 0x1) != 0x0, (flags & 0x2) != 0x0);
    final Class<?>[] interfaces = ClassResolver.getRemoteInterfaces(object.getClass());
    // The proxy implements every remote interface of the object's class, loaded through the first
    // interface's class loader.
    return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, localHandler);
  }
  
  public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
    return this.uncaughtHandler;
  }
  
  public void setUncaughtExceptionHandler(final Thread.UncaughtExceptionHandler uncaughtHandler) {
    this.uncaughtHandler = uncaughtHandler;
  }
}
