/*
 * Connects this process to one peer and turns remote calls, name lookups and keep-alive lists into
 * byte messages on a Transport. Each message begins with a type byte, and processMessage decodes
 * incoming messages through handleMessage. Incoming calls are resolved against exportedObjects and
 * wrapped as InvocationTasks on the manager's ExecQueue; the task runs the call and answers with
 * sendReturn. A blocking outgoing call registers a PendingCall under a 16-bit id, sends, and waits
 * until a reply message or destroy signals it. destroy fails every waiting call and queues a 255
 * task; that task's shutdown notifies the peer, closes the transport and empties the tables.
 */
package com.fenvidor.rsb;

import com.fenvidor.util.Lock;
import com.fenvidor.util.WeakReferenceMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Registry
{
  /**
   * When true, message sizes, traces and stack traces are printed to standard output.
   */
  public static boolean debug = false;
  public static int maxPendingTaskNum = 100;
  /**
   * Set by InvocationTask.run for the length of one task, so code running inside a remote call can
   * reach its registry through getCurrentRegistry; it is removed on every exit path of run.
   */
  private static ThreadLocal<Registry> currentRegistry = new ThreadLocal<Registry>();
  Map<Integer, Class<?>> classById = Collections.synchronizedMap(new HashMap<Integer, Class<?>>());
  /**
   * Filled only by assignClassId, with ids counting up from 1; guarded by the registry lock and
   * cleared on shutdown.
   */
  private Map<Class<?>, Integer> classIds = new HashMap<Class<?>, Integer>();
  private int nextClassId = 1;
  RemoteManager manager;
  /**
   * Keyed by (registry uid, object id); incoming calls and keep-alive messages find their target
   * proxies here.
   */
  Map<IntPair, Object> exportedObjects = Collections.synchronizedMap(new HashMap<IntPair, Object>());
  /**
   * A WeakReferenceMap read and written under the registry lock; shutdown clears it under the
   * map's own lock.
   */
  private Map<IntPair, Object> weakObjects = new WeakReferenceMap<IntPair, Object>();
  /**
   * Call ids go on the wire as unsigned shorts, so the counter wraps at 65536.
   */
  private int nextCallId = 1;
  
  static Handler handlerOf(final Object proxy) {
    // Throws ClassCastException if the proxy's invocation handler is not a Handler.
    return (Handler)Proxy.getInvocationHandler(proxy);
  }
  
  public static Registry getCurrentRegistry() {
    return currentRegistry.get();
  }
  
  /**
   * Each entry is added by sendCall or lookupPublicObject and removed in their finally blocks, so
   * a reply that arrives late finds no entry.
   */
  private Map<Integer, PendingCall> pendingCalls = Collections.synchronizedMap(new HashMap<Integer, PendingCall>());
  /**
   * Volatile, so the early checks in the senders can read it without taking the registry lock.
   */
  volatile boolean destroyed;
  private boolean allowAsyncCalls = true;
  private int uid;
  private volatile Transport transport;
  
  public Registry(final int uid, final RemoteManager manager, final Transport transport) {
    this.transport = transport;
    this.manager = manager;
    this.uid = uid;
    // Balanced by unregister in shutdown.
    RemoteGarbageCollector.getInstance().register(this);
  }
  
  public final int getUID() {
    return this.uid;
  }
  
  public final boolean isDestroyed() {
    return this.destroyed;
  }
  
  public final void setAllowAsyncCalls(final boolean allowAsyncCalls) {
    this.allowAsyncCalls = allowAsyncCalls;
  }
  
  public final boolean isAllowAsyncCalls() {
    return this.allowAsyncCalls;
  }
  
  final synchronized void putWeakObject(final IntPair key, final Object obj) {
    // The first object stored under a key wins; later puts with the same key are ignored.
    if (!this.weakObjects.containsKey(key)) {
      this.weakObjects.put(key, obj);
    }
  }
  
  final synchronized Object getWeakObject(final IntPair key) {
    return this.weakObjects.get(key);
  }
  
  final synchronized Set<IntPair> getWeakRefs() {
    // Returns a copy, so the caller can iterate without holding the registry lock.
    return new HashSet<IntPair>(this.weakObjects.keySet());
  }
  
  final Object getExportedObject(final IntPair key) {
    return this.exportedObjects.get(key);
  }
  
  /**
   * Returns the class id in [0] and 1 in [1] if the id was newly assigned, 0 otherwise.
   */
  final synchronized int[] assignClassId(final Class<?> cls) {
    final int[] result = new int[2];
    Integer id;
    // Example: the first call for a class returns {1, 1}, a repeat call returns {1, 0}, and the
    // next new class returns {2, 1}.
    if ((id = this.classIds.get(cls)) == null) {
      result[0] = this.nextClassId;
      result[1] = 1;
      this.classIds.put(cls, this.nextClassId);
      ++this.nextClassId;
    }
    else {
      result[0] = id;
      result[1] = 0;
    }
    return result;
  }
  
  final void exportObject(final IntPair key, final Object proxy) {
    // Locking the synchronized map makes the get-then-put atomic, so concurrent exports of one key
    // share a single proxy.
    synchronized (this.exportedObjects) {
      Object prevProxy;
      if ((prevProxy = this.exportedObjects.get(key)) == null) {
        this.exportedObjects.put(key, prevProxy = proxy);
      }
      // Re-exporting also counts as a keep-alive, because the timestamp is refreshed whether or
      // not the proxy was already there.
      handlerOf(prevProxy).setKeepAliveTimestamp(System.currentTimeMillis());
    }
  }
  
  // RemoteException messages start with the UID of the registry that raised them.
  private boolean causedByThisRegistry(Throwable e) {
    // Walks the cause chain. For each RemoteException it parses the text before the first space as
    // a uid; "7 registry destroyed" matches a registry whose uid is 7. A null message, a message
    // without a space or a non-numeric prefix throws inside the try and is skipped.
    do {
      if (e instanceof RemoteException) {
        try {
          if (Integer.parseInt(e.getMessage().substring(0, e.getMessage().indexOf(' '))) == this.getUID()) {
            return true;
          }
          // In a do-while, continue jumps to the condition, so this moves on to the next cause.
          continue;
        }
        catch (Exception ex) {}
      }
    } while ((e = e.getCause()) != null);
    return false;
  }
  
  public final void processMessage(final byte[] message) {
    // Once destroyed, the registry drops incoming messages.
    if (this.destroyed) {
      return;
    }
    try {
      final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(message));
      final int messageID = dis.readUnsignedByte();
      if (Registry.debug) {
        System.out.print("[" + message.length + "]");
      }
      handleMessage(messageID, dis);
    }
    catch (Throwable e) {
      if (Registry.debug) {
        e.printStackTrace();
      }
      this.destroy();
      if (!this.causedByThisRegistry(e)) {
        throw new RuntimeException(e);
      }
    }
  }
  
  public final void destroy() {
    // The check under the lock makes destroy idempotent; later calls return at once.
    synchronized (this) {
      if (this.destroyed) {
        return;
      }
      this.destroyed = true;
      // A copy: a caller takes pendingCalls with its call's lock held.
      for (final PendingCall pc : new ArrayList<PendingCall>(this.pendingCalls.values())) {
        synchronized (pc) {
          pc.error = new RemoteException(this.getUID() + " registry destroyed");
          pc.signal();
        }
      }
    }
    // Queued after the lock is released; run hands type 255 to shutdown, so teardown happens on
    // the exec queue.
    this.enqueueTask(new InvocationTask(null, 255, null, null, null, 0));
  }
  
  private void shutdown() {
    // Already true when shutdown comes from destroy; set here as well for the finalize path.
    this.destroyed = true;
    try {
      if (Registry.debug) {
        System.out.println("<close");
      }
      try {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(40);
        final DataOutputStream dos = new DataOutputStream(baos);
        // The single byte 255 makes the peer's handleMessage destroy its own side.
        dos.write(255);
        this.transport.sendMessage(baos.toByteArray());
      }
      catch (IOException e) {
        // Here destroy returns at once, because destroyed is already set; the RemoteException is
        // then swallowed by the outer catch.
        this.destroy();
        throw new RemoteException(this.getUID() + " send proxy destroyed", e);
      }
    }
    catch (Exception ex) {}
    try {
      this.transport.close();
    }
    catch (Exception ex) {}
    synchronized (this) {
      RemoteGarbageCollector.getInstance().unregister(this);
      this.transport = null;
      // Detaches from the manager so that its getRegistry no longer returns this registry.
      this.manager.removeRegistry(this.getUID());
      this.manager = null;
      // A copy: a caller takes pendingCalls with its call's lock held.
      for (final PendingCall pc : new ArrayList<PendingCall>(this.pendingCalls.values())) {
        synchronized (pc) {
          pc.error = new RemoteException(this.getUID() + " registry destroyed");
          pc.signal();
        }
      }
      this.classById.clear();
      this.classIds.clear();
      this.exportedObjects.clear();
      synchronized (this.weakObjects) {
        this.weakObjects.clear();
      }
    }
  }
  
  private void enqueueTask(final InvocationTask task) {
    this.manager.getExecQueue().invokeEnqueued(this, task);
  }
  
  /**
   * Layout: type 4, call id, result, error. Encoding and sending happen under the registry lock.
   */
  private synchronized void sendReturn(final int callID, final Object result, final Throwable error) throws RemoteException {
    if (this.destroyed) {
      throw new RemoteException(this.getUID() + " registry destroyed");
    }
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream(40);
      final DataOutput dos = new DataOutputStream(baos);
      dos.write(4);
      dos.writeShort(callID);
      Streamer.writeObject(this, result, dos);
      Streamer.writeObject(this, error, dos);
      this.transport.sendMessage(baos.toByteArray());
    }
    // A result that cannot be written, for whatever reason, fails the call instead of leaving
    // it waiting.
    catch (IOException | RuntimeException e) {
      this.destroy();
      throw new RemoteException(this.getUID() + " send remote result", e);
    }
  }
  
  /**
   * Answers a type 5 lookup with type 6: call id, then the found object, which may be null.
   */
  private synchronized void sendObjectReply(final int callID, final Object result) throws RemoteException {
    if (this.destroyed) {
      throw new RemoteException(this.getUID() + " registry destroyed");
    }
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream(40);
      final DataOutput dos = new DataOutputStream(baos);
      dos.write(6);
      dos.writeShort(callID);
      Streamer.writeObject(this, result, dos);
      this.transport.sendMessage(baos.toByteArray());
    }
    catch (IOException e) {
      this.destroy();
      throw new RemoteException(this.getUID() + " send find object", e);
    }
  }
  
  final void sendKeepAlive(final Collection<IntPair> keptAlive) throws RemoteException {
    if (this.destroyed) {
      throw new RemoteException(this.getUID() + " registry destroyed");
    }
    if (Registry.debug) {
      System.out.println("<ka [" + keptAlive.size() + "]");
    }
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream(40);
      final DataOutput dos = new DataOutputStream(baos);
      dos.write(10);
      // Example: two references give 1 + 2 + 2 × 6 = 15 bytes, since each reference is a short
      // plus an int.
      dos.writeShort(keptAlive.size());
      for (final IntPair ref : keptAlive) {
        dos.writeShort(ref.getFirst());
        dos.writeInt(ref.getSecond());
      }
      this.transport.sendMessage(baos.toByteArray());
    }
    catch (IOException e) {
      this.destroy();
      throw new RemoteException(this.getUID() + " send keep alive", e);
    }
  }
  
  /**
   * Fire-and-forget: type 3 carries no call id and no PendingCall is registered, so the peer sends
   * nothing back. The layout is object id, declaring class, signature byte and parameters.
   */
  final void sendAsyncCall(final IntPair objectId, final Method m, final int signatureID, final Object[] args) throws Throwable {
    if (this.destroyed) {
      throw new RemoteException(this.getUID() + " registry destroyed");
    }
    if (Registry.debug) {
      System.out.print("<! " + m.getDeclaringClass().getName() + "." + m.getName() + "()");
    }
    try {
      synchronized (this) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(40);
        final DataOutput dos = new DataOutputStream(baos);
        dos.write(3);
        dos.writeShort(objectId.getFirst());
        dos.writeInt(objectId.getSecond());
        Streamer.writeObject(this, m.getDeclaringClass(), dos);
        dos.write(signatureID);
        Streamer.writeParams(this, m, dos, args);
        this.transport.sendMessage(baos.toByteArray());
        if (Registry.debug) {
          System.out.println(" [" + baos.toByteArray().length + "]");
        }
      }
    }
    catch (IOException e) {
      this.destroy();
      throw new RemoteException(this.getUID() + " remote call", e);
    }
  }
  
  private static Method resolveMethod(final Object proxy, final Class<?> cls, final int signatureID) {
    if (cls == null || !cls.isInstance(proxy)) {
      return null;
    }
    // The signature id is an index into ClassResolver.getMethods, so both ends must get the same
    // method order. A missing class, a proxy that is not an instance of it, or an out-of-range
    // index gives null.
    final Method[] methods = ClassResolver.getMethods(cls);
    if (methods == null || signatureID < 0 || signatureID >= methods.length) {
      return null;
    }
    return methods[signatureID];
  }
  
  // Message types: 2 call, 3 async call, 4 call result, 5 lookup, 6 lookup result, 10 keep alive, 255 destroy.
  private synchronized void handleMessage(final int messageID, final DataInput dis) throws Exception {
    if (messageID == 2) {
      // Layout: call id, target registry uid, object id, declaring class, signature byte, then the
      // parameters.
      final int callID = dis.readUnsignedShort();
      final int regUID = dis.readUnsignedShort();
      final int objID = dis.readInt();
      final Class<?> cls = (Class<?>)Streamer.readObject(this, dis);
      final int signatureID = dis.readUnsignedByte();
      final IntPair objectId = new IntPair(regUID, objID);
      Object proxy;
      if ((proxy = this.exportedObjects.get(objectId)) == null) {
        // Sync calls get an error reply rather than silence, because the caller is blocked waiting
        // for it.
        this.sendReturn(callID, null, new RemoteException(this.getUID() + " object does not exist for reference: " + objectId));
        return;
      }
      final Method m = resolveMethod(proxy, cls, signatureID);
      if (m == null) {
        this.sendReturn(callID, null, new RemoteException(this.getUID() + " method does not exist for reference: " + objectId));
        return;
      }
      final Handler handler = handlerOf(proxy);
      // The parameters are read only after the method is resolved, because readParams needs it.
      // Unread bytes are harmless, since each message is its own array.
      final Object[] args = Streamer.readParams(this, m, dis);
      if (Registry.debug) {
        System.out.println("> " + cls.getName() + "." + m.getName() + "()");
      }
      // The invocation runs on the exec queue, not inside this synchronized handler.
      this.enqueueTask(new InvocationTask(handler, messageID, proxy, m, args, callID));
    }
    else if (messageID == 3) {
      final int regUID = dis.readUnsignedShort();
      final int objID = dis.readInt();
      final Class<?> cls = (Class<?>)Streamer.readObject(this, dis);
      final int signatureID = dis.readUnsignedByte();
      final IntPair objectId = new IntPair(regUID, objID);
      Object proxy;
      // An async call to an unknown object or method is dropped, since no reply is expected.
      if ((proxy = this.exportedObjects.get(objectId)) == null) {
        return;
      }
      final Method m = resolveMethod(proxy, cls, signatureID);
      if (m == null) {
        return;
      }
      final Handler handler = handlerOf(proxy);
      final Object[] args = Streamer.readParams(this, m, dis);
      if (Registry.debug) {
        System.out.println("!> " + cls.getName() + "." + m.getName() + "()");
      }
      this.enqueueTask(new InvocationTask(handler, messageID, proxy, m, args, 0));
    }
    else if (messageID == 5) {
      final int callID = dis.readUnsignedShort();
      final int targetRegID = dis.readUnsignedShort();
      final String name = dis.readUTF();
      if (Registry.debug) {
        System.out.println("?> " + name);
      }
      // The manager answers from its own published table when the id equals its local id, forwards
      // to that registry otherwise, and gives null when nothing matches.
      this.sendObjectReply(callID, this.manager.getPublicObject(targetRegID, name));
    }
    else if (messageID == 10) {
      final int objectCount = dis.readUnsignedShort();
      if (Registry.debug) {
        System.out.println("ka> [" + objectCount + "]");
      }
      // One timestamp covers the whole batch; ids with no exported object are skipped.
      final long time = System.currentTimeMillis();
      for (int i = 0; i < objectCount; ++i) {
        final int regUID = dis.readUnsignedShort();
        final int objID = dis.readInt();
        final IntPair objectId = new IntPair(regUID, objID);
        Object proxy;
        if ((proxy = this.exportedObjects.get(objectId)) == null) {
          continue;
        }
        final Handler handler = handlerOf(proxy);
        handler.setKeepAliveTimestamp(time);
      }
    }
    else if (messageID == 255) {
      if (Registry.debug) {
        System.out.println("destroy");
      }
      this.destroy();
    }
    else if (messageID == 4) {
      if (Registry.debug) {
        System.out.println("=>");
      }
      final int callID = dis.readUnsignedShort();
      PendingCall pc;
      // No entry means the call has already finished or failed, so the reply is dropped.
      if ((pc = this.pendingCalls.get(new Integer(callID))) == null) {
        return;
      }
      pc.result = Streamer.readObject(this, dis);
      pc.error = (Throwable)Streamer.readObject(this, dis);
      synchronized (pc) {
        pc.signal();
      }
    }
    else {
      if (messageID != 6) {
        // processMessage wraps and rethrows this, because the message does not begin with this
        // registry's uid.
        this.destroy();
        throw new RuntimeException("Unknown messageID (protocol violation?): " + messageID);
      }
      if (Registry.debug) {
        System.out.println("=>");
      }
      final int callID = dis.readUnsignedShort();
      PendingCall pc;
      if ((pc = this.pendingCalls.get(new Integer(callID))) == null) {
        return;
      }
      pc.result = Streamer.readObject(this, dis);
      synchronized (pc) {
        pc.signal();
      }
    }
  }
  
  final Object lookupPublicObject(final String name) throws RemoteException {
    if (this.destroyed) {
      throw new RemoteException(this.getUID() + " registry destroyed");
    }
    final PendingCall pc = new PendingCall();
    if (Registry.debug) {
      System.out.print("<? " + name);
    }
    // Lock order: the call's lock, then the registry, then pendingCalls.
    synchronized (pc) {
      try {
        synchronized (this) {
          // Registered only under the registry lock: destroy fails the registered calls while it
          // holds it, and a caller holds its call's lock while it waits here.
          if (this.destroyed) {
            throw new RemoteException(this.getUID() + " registry destroyed");
          }
          synchronized (this.pendingCalls) {
            pc.id = this.nextCallId;
            this.pendingCalls.put(new Integer(pc.id), pc);
            this.nextCallId = (this.nextCallId + 1) % 65536;
          }
          final ByteArrayOutputStream baos = new ByteArrayOutputStream(40);
          final DataOutput dos = new DataOutputStream(baos);
          dos.write(5);
          dos.writeShort(pc.id);
          dos.writeShort(this.getUID());
          dos.writeUTF(name);
          this.transport.sendMessage(baos.toByteArray());
          if (Registry.debug) {
            System.out.println(" [" + baos.toByteArray().length + "]");
          }
        }
        try {
          // A failure while waiting, such as an interrupt, destroys the whole registry.
          pc.await();
        }
        catch (Exception e) {
          this.destroy();
          throw new RemoteException(this.getUID() + " thread interrupted", e);
        }
      }
      catch (IOException e) {
        this.destroy();
        throw new RemoteException(this.getUID() + " remote call", e);
      }
      finally {
        synchronized (this.pendingCalls) {
          this.pendingCalls.remove(new Integer(pc.id));
        }
      }
    }
    // destroy wakes waiters with an error; this path checks the destroyed flag instead of that
    // error.
    if (this.destroyed) {
      throw new RemoteException(this.getUID() + " registry destroyed");
    }
    // Filled by the type 6 reply, and may be null when nothing is published under the name.
    return pc.result;
  }
  
  final Object sendCall(final IntPair objectId, final Method m, final int signatureID, final Object[] args) throws Throwable {
    if (this.destroyed) {
      throw new RemoteException(this.getUID() + " registry destroyed");
    }
    final PendingCall pc = new PendingCall();
    if (Registry.debug) {
      System.out.print("< " + m.getDeclaringClass().getName() + "." + m.getName() + "()");
    }
    synchronized (pc) {
      try {
        synchronized (this) {
          // Registered under the registry lock, as in lookupPublicObject.
          if (this.destroyed) {
            throw new RemoteException(this.getUID() + " registry destroyed");
          }
          synchronized (this.pendingCalls) {
            pc.id = this.nextCallId;
            this.nextCallId = (this.nextCallId + 1) % 65536;
            this.pendingCalls.put(new Integer(pc.id), pc);
          }
          final ByteArrayOutputStream baos = new ByteArrayOutputStream(40);
          final DataOutput dos = new DataOutputStream(baos);
          dos.write(2);
          dos.writeShort(pc.id);
          dos.writeShort(objectId.getFirst());
          dos.writeInt(objectId.getSecond());
          Streamer.writeObject(this, m.getDeclaringClass(), dos);
          dos.write(signatureID);
          Streamer.writeParams(this, m, dos, args);
          this.transport.sendMessage(baos.toByteArray());
          if (Registry.debug) {
            System.out.println(" [" + baos.toByteArray().length + "]");
          }
        }
        // Woken by the type 4 reply or by destroy/shutdown.
        pc.await();
      }
      catch (IOException e) {
        this.destroy();
        throw new RemoteException(this.getUID() + " remote call", e);
      }
      finally {
        synchronized (this.pendingCalls) {
          this.pendingCalls.remove(new Integer(pc.id));
        }
      }
    }
    if (this.destroyed) {
      throw new RemoteException(this.getUID() + " registry destroyed");
    }
    if (pc.error != null) {
      // The peer's exception is thrown as it is, so the caller sees the remote exception type.
      throw pc.error;
    }
    return pc.result;
  }
  
  @Override
  protected final void finalize() throws Throwable {
    if (!this.destroyed) {
      this.shutdown();
    }
  }
  
  /**
   * One unit of work on the exec queue. Type 2 is a sync call whose reply goes to requestId, type
   * 3 is an async call with requestId 0, and type 255 shuts the registry down.
   */
  final class InvocationTask implements Runnable
  {
    private int messageType;
    private Handler handler;
    private Object target;
    private Method method;
    private Object[] args;
    private int requestId;
    
    public InvocationTask(final Handler handler, final int messageType, final Object target, final Method method, final Object[] args, final int requestId) {
      this.messageType = messageType;
      this.handler = handler;
      this.target = target;
      this.method = method;
      this.args = args;
      this.requestId = requestId;
    }
    
    @Override
    public final void run() {
      Registry.currentRegistry.set(Registry.this);
      if (this.messageType == 2) {
        Object result;
        try {
          // Calls the proxy's Handler, which runs the actual method.
          result = this.handler.invoke(this.target, this.method, this.args);
        }
        catch (Throwable e) {
          Throwable error;
          if (e instanceof InvocationTargetException) {
            error = ((InvocationTargetException)e).getTargetException();
          } else {
            error = e;
          }
          // Errors whose class simple name contains "ServiceException" are not logged; all others
          // go to stderr with a timestamp.
          if (!error.getClass().getSimpleName().contains("ServiceException")) {
            System.err.println(new Date() + " DEBUG");
            error.printStackTrace(System.err);
            final StackTraceElement[] stackTrace = error.getStackTrace();
            for (int i = 0; i < stackTrace.length; ++i) {
              System.err.println(stackTrace[i].toString());
            }
          }
          // The real cause goes to the manager's uncaught handler, and the caller gets only a
          // generic RemoteException.
          if (error instanceof UndeclaredThrowableException) {
            this.notifyUncaught(error.getCause());
            error = new RemoteException("Internal server exception. See server log from: " + new Date());
          }
          // When the error is this registry's own RemoteException, no reply is sent; the registry
          // is destroyed instead.
          if (Registry.this.causedByThisRegistry(error)) {
            Registry.this.destroy();
          }
          else {
            try {
              Registry.this.sendReturn(this.requestId, null, error);
            }
            catch (IOException sendError) {
              Registry.this.destroy();
            }
          }
          // Cleared before the early return, as at the end of run.
          Registry.currentRegistry.remove();
          return;
        }
        try {
          Registry.this.sendReturn(this.requestId, result, null);
        }
        catch (IOException e) {
          Registry.this.destroy();
        }
      }
      else if (this.messageType == 3) {
        try {
          this.handler.invoke(this.target, this.method, this.args);
        }
        catch (Throwable e) {
          Throwable error;
          if (e instanceof InvocationTargetException) {
            error = ((InvocationTargetException)e).getTargetException();
          }
          else {
            error = e;
          }
          if (error instanceof UndeclaredThrowableException) {
            // Async errors are unwrapped fully, because they go to the uncaught handler rather
            // than to the peer.
            error = error.getCause();
          }
          if (Registry.this.causedByThisRegistry(error)) {
            if (Registry.debug) {
              error.printStackTrace();
            }
            Registry.this.destroy();
          }
          else {
            this.notifyUncaught(error);
          }
          Registry.currentRegistry.remove();
          return;
        }
      }
      else if (this.messageType == 255) {
        Registry.this.shutdown();
      }
      Registry.currentRegistry.remove();
    }
    
    private void notifyUncaught(final Throwable e) {
      final Thread.UncaughtExceptionHandler ueh;
      // When no handler is set, the error is dropped.
      if ((ueh = Registry.this.manager.getUncaughtExceptionHandler()) != null) {
        ueh.uncaughtException(Thread.currentThread(), e);
      }
    }
  }
  
  /**
   * The id, result and error are written by the reading thread before signal; the waiter reads
   * them after await returns.
   */
  final class PendingCall extends Lock
  {
    public int id;
    public Object result;
    public Throwable error;
  }
}
