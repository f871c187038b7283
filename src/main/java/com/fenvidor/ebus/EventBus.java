/*
 * Routes calls on an event interface to registered listeners. Listeners are kept per source object
 * or per source type, each wrapped in a ListenerRef that reports when it has died. sync and async
 * return a Proxy whose Dispatcher holds the matching live listeners found at creation. Each call
 * copies the dispatcher with its method and arguments and passes it to the ExecQueue's invokeSync,
 * or to invokeEnqueued keyed by the source. Registration and removal prune dead refs as they go,
 * every hundredth mutation sweeps both maps, and a static default bus is built lazily on its own
 * queue.
 */
package com.fenvidor.ebus;

import com.fenvidor.rsb.Handler;
import com.fenvidor.rsb.Registry;
import com.fenvidor.run.ExecQueue;
import com.fenvidor.run.MTExecQueue;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class EventBus {
	/**
	 * Keyed by source object in a WeakHashMap, so an entry disappears once its source is otherwise
	 * unreachable.
	 */
	private Map<Object,List<ListenerRef>> listenersByTarget;
	/**
	 * Keyed by a Class, held strongly; a list here serves every source whose class is assignable
	 * to the key.
	 */
	private Map<Class<?>,List<ListenerRef>> listenersByType;
	private ExecQueue queue;
	/**
	 * Counts purgeStale calls; a full sweep runs only when the value before incrementing is a
	 * multiple of 100.
	 */
	private int mutationCount;

	/**
	 * Pairs one listener with the event interface it registered for; getTarget returns null once
	 * the ref is dead, which is how proxyFor and the removal loops drop it.
	 */
	abstract class ListenerRef {
		public Class<?> eventType;
		
		public ListenerRef(Class<?> eventType) {
			this.eventType = eventType;
		}
		
		public abstract boolean isAlive();
		
		public abstract Object getTarget();
	}
	
	/**
	 * A Proxy whose handler is a Handler with no wrapped object gets a RouteListenerRef; anything
	 * else is held weakly, so registering it does not keep it alive.
	 */
	private ListenerRef createListenerRef(Class eventType,Object target) {
		if(Proxy.isProxyClass(target.getClass())&&Proxy.getInvocationHandler(target) instanceof Handler &&
				((Handler)Proxy.getInvocationHandler(target)).getObject()==null) {
			return new RouteListenerRef(eventType,target);
		} else {
			return new WeakListenerRef(eventType, target);
		}
	}
	
	final class WeakListenerRef extends ListenerRef {
		private Reference<?> ref;
		
		public WeakListenerRef(Class<?> eventType,Object target) {
			super(eventType);
			this.ref=new WeakReference<Object>(target);
		}
		
		public final boolean isAlive() { return(ref.get()!=null); }
		
		public final Object getTarget() { return(ref.get()); }
	}
	
	/**
	 * Holds the proxy strongly but its Registry weakly; alive only while that registry is
	 * reachable and not destroyed.
	 */
	final class RouteListenerRef extends ListenerRef {
		private Reference<Registry> registryRef;
		private Object target;
		
		public RouteListenerRef(Class<?> eventType,Object target) {
			super(eventType);
			Handler handler = (Handler)Proxy.getInvocationHandler(target);
			Registry targetReg = handler.getRouteRegistry();
			this.registryRef=new WeakReference<Registry>(targetReg);
			this.target=target;
		}
		
		public final boolean isAlive() { Registry reg; return((reg=registryRef.get())!=null&&!reg.isDestroyed()); }
		
		public final Object getTarget() { return(isAlive()?this.target:null); }
	}
	
	/**
	 * queue runs every Dispatcher this bus creates and receives the listeners' exceptions.
	 */
	public EventBus(ExecQueue queue) { 
		this.listenersByTarget=new WeakHashMap<Object,List<ListenerRef>>();
		this.listenersByType=new HashMap<Class<?>,List<ListenerRef>>();
		this.queue=queue; 
	}
	
	/**
	 * Adds a listener which will be available to any source that is assignable to given 'type'.
	 */
	public synchronized void addListener(Class type,Class<?> eventType,Object listener) {
		// Rejects a listener that does not implement eventType. Adding the same listener twice
		// stores two refs, so it is called twice per event.
		if(!eventType.isAssignableFrom(listener.getClass())) 
			throw new ClassCastException("Class "+listener.getClass()+" doesn't implement the interface "+eventType);
		List<ListenerRef> list;
		if((list=listenersByType.get(type))==null) {
			list=new ArrayList<ListenerRef>();
			listenersByType.put(type, list);
		} else {
			// Dead refs are dropped before appending, so the list does not grow with collected
			// listeners.
			pruneDead(list);
		}
		list.add(createListenerRef(eventType, listener));
		purgeStale();
	}
	
	/**
	 * Adds a listener for specific event source.
	 */
	public synchronized void addListener(Object source,Class<?> eventType,Object listener) {
		if(!eventType.isAssignableFrom(listener.getClass())) throw new ClassCastException("Class "+listener.getClass()+" doesn't implement the interface "+eventType);
		List<ListenerRef> list;
		// The source becomes a weak key, so this registration lasts only while the source is
		// reachable.
		if((list=listenersByTarget.get(source))==null) {
			list=new ArrayList<ListenerRef>();
			listenersByTarget.put(source, list);
		} else {
			pruneDead(list);
		}
		list.add(createListenerRef(eventType, listener));
		purgeStale();
	}

	/**
	 * Synchronous event source generator. 
	 */
	public<U> U sync(Object source,Class<U> type) {
		return proxyFor(source,type,false,null);
	}
	
	/**
	 * Asynchronous event source generator. 
	 */
	public<U> U async(Object source,Class<U> type) {
		return proxyFor(source,type,true,null);
	}

	public<U> U sync(Object source,Class<U> type,EventFilter filter) {
		return proxyFor(source,type,false,filter);
	}
	
	public<U> U async(Object source,Class<U> type,EventFilter filter) {
		return proxyFor(source,type,true,filter);
	}
	
	@SuppressWarnings("unchecked")
	private synchronized<U> U proxyFor(final Object source,Class<U> type,boolean async,EventFilter filter) {
		ArrayList targets=new ArrayList();
		List<ListenerRef> refs;
		if((refs=listenersByTarget.get(source))!=null) {
			for(Iterator<ListenerRef> it=refs.iterator(); it.hasNext(); ) {
				ListenerRef ref;
				Object target;
				if((target=(ref=it.next()).getTarget())==null) {
					it.remove();
				} else {
					if(type.isAssignableFrom(ref.eventType)) {targets.add(target);}
				}
			}
		}
		for(Map.Entry<Class<?>,List<ListenerRef>> entry:listenersByType.entrySet()) {
			if(entry.getKey().isAssignableFrom(source.getClass())) {
				List<ListenerRef> list;
				if((list=entry.getValue())!=null) {
					for(Iterator<ListenerRef> it=list.iterator();it.hasNext();) {
						ListenerRef ref;
						Object target;
						if((target=(ref=it.next()).getTarget())==null) {
							it.remove();
						} else {
							if(type.isAssignableFrom(ref.eventType)) {targets.add(target);}
						}
					}
				}
			}
		}

		// Filtering happens before the proxy exists, so the target list is final: later additions
		// are not seen, and targets removed later are still called, since the list holds them
		// strongly.
		if(filter!=null) {
			Iterator<Object> it=targets.iterator();
			while(it.hasNext()) {
				if(!filter.filter(source, it.next())) it.remove();
			}
		}
		
		// The proxy uses the source's class loader and implements type alone.
		Object proxy = Proxy.newProxyInstance(
				source.getClass().getClassLoader(), 
				new Class[] {type}, 
				new Dispatcher(targets,async,source));
		return(type.cast(proxy));
	}
	
	final class Dispatcher implements Runnable, InvocationHandler {
		private List targets;
		private boolean async;
		private Method method;
		private Object[] args;
		private Object source;
		
		public Dispatcher(List targets,boolean async,Object source) {
			this.targets=targets;
			this.async=async;
			this.source=source;
		}
		
		/**
		 * Every method of the proxy arrives here; listener return values are discarded and the
		 * call returns null, and with no targets nothing is queued.
		 */
		public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if(targets.isEmpty()) return(null);
			// Each call gets its own copy carrying its method and args, so calls still waiting in
			// the queue cannot overwrite each other through the shared handler.
			Dispatcher dispatcher=new Dispatcher(targets,async,source);
			dispatcher.method=method;
			dispatcher.args=args;
			if(!async) {queue.invokeSync(dispatcher);} else {queue.invokeEnqueued(source,dispatcher);}
			return(null);
		}

		/**
		 * Calls the targets in list order; an exception from one does not stop the rest.
		 */
		public final void run() {
			for(Object target:targets) {
				try {
					method.invoke(target, args);
				} catch(Throwable error) {
					Throwable e=error;
					// Unwrap the reflection wrapper, then an undeclared-throwable wrapper, so the
					// listener's own exception is what gets reported or ignored.
					if(e instanceof InvocationTargetException) e=((InvocationTargetException)e).getTargetException();
					if(e instanceof UndeclaredThrowableException) e=e.getCause();
					if(e instanceof RemoteException) {
						// remote exceptions are ignored
					} else {
						queue.fireUncaughtException(e);
					}
				}
			}
		}
	}
	
	/* -------- dead reference removal. -------- */
	
	private static void pruneDead(List<ListenerRef> list) {
		for(Iterator<ListenerRef> it=list.iterator();it.hasNext();) {
			if(!it.next().isAlive()) it.remove();
		}
	}
	
	private void purgeStale() {
		// Post-increment means the sweep runs on the 1st, 101st and 201st call (counts 0, 100,
		// 200) and returns early on all others.
		if(mutationCount++ % 100!=0) return; 
		for(Iterator<Map.Entry<Object,List<ListenerRef>>> it=listenersByTarget.entrySet().iterator();it.hasNext();) {
			List<ListenerRef> list;
			if((list=it.next().getValue())!=null) pruneDead(list);
			// Entries whose list is now empty are dropped so keys do not pile up.
			if(list==null||list.isEmpty()) it.remove();
		}
		
		for(Iterator<Map.Entry<Class<?>,List<ListenerRef>>> it=listenersByType.entrySet().iterator();it.hasNext();) {
			List<ListenerRef> list;
			if((list=it.next().getValue())!=null) pruneDead(list);
			if(list==null||list.isEmpty()) it.remove();
		}
	}

	/* -------- removal. -------- */

	public synchronized void removeListener(Object source,Class<?> eventType,Object listener) {
		if(!eventType.isAssignableFrom(listener.getClass())) 
			throw new ClassCastException("Class "+listener.getClass()+" doesn't implement the interface "+eventType);
		if(!(source instanceof Class<?>)) {
			List<ListenerRef> list;
			if((list=listenersByTarget.get(source))!=null) {
				for(Iterator<ListenerRef> it=list.iterator();it.hasNext();) {
					ListenerRef ref;
					if(!(ref=it.next()).isAlive() || (ref.getTarget()==listener && ref.eventType.equals(eventType))) it.remove();
				}
				// An emptied list takes its key out of the map.
				if(list.isEmpty()) listenersByTarget.remove(source);
			}
		} else {
			List<ListenerRef> list;
			if((list=listenersByType.get(source))!=null) {
				for(Iterator<ListenerRef> it=list.iterator(); it.hasNext(); ) {
					ListenerRef ref;
					if(!(ref=it.next()).isAlive() || (ref.getTarget()==listener && ref.eventType.equals(eventType))) it.remove();
				}
				if(list.isEmpty()) listenersByType.remove(source);
			}
		}
		purgeStale();
	}

	/**
	 * Like the three-argument form, but removes the listener under every event type for that key.
	 */
	public synchronized void removeListener(Object source,Object listener) {
		if(!(source instanceof Class<?>)) {
			List<ListenerRef> list;
			if((list=listenersByTarget.get(source))!=null) {
				for(Iterator<ListenerRef> it=list.iterator(); it.hasNext(); ) {
					ListenerRef ref;
					if(!(ref=it.next()).isAlive() || ref.getTarget()==listener) it.remove();
				}
			}
			if(list!=null&&list.isEmpty()) listenersByTarget.remove(source);
		} else {
			List<ListenerRef> list;
			if((list=listenersByType.get(source))!=null) {
				for(Iterator<ListenerRef> it=list.iterator(); it.hasNext(); ) {
					ListenerRef ref;
					if(!(ref=it.next()).isAlive() || ref.getTarget()==listener) it.remove();
				}
			}
			if(list!=null&&list.isEmpty()) listenersByType.remove(source);
		}
		purgeStale();
	}

	/**
	 * Drops every listener under key in both maps at once.
	 */
	public synchronized void removeListeners(Object key) {
		listenersByTarget.remove(key);
		listenersByType.remove(key);
		purgeStale();
	}
	
	/* ---------- application's default event bus. ---------- */

	private static EventBus defaultBus=null;
	private static ExecQueue defaultQueue=null;
	
	/**
	 * Switching to a different bus disposes the queue getDefault created, if any; a bus passed in
	 * keeps its own queue.
	 */
	public static synchronized void setDefault(EventBus bus) { 
		if(bus!=defaultBus) 
			if(defaultQueue!=null) { 
				defaultQueue.dispose(); 
				defaultQueue=null; 
			}
		defaultBus=bus; 
	}
	
	public static synchronized EventBus getDefault() {
		// A new bus on a freshly initialised MTExecQueue is built only when neither a bus nor a
		// queue is set.
		if(defaultBus==null&&defaultQueue==null) {
			defaultQueue=new MTExecQueue();
			((MTExecQueue)defaultQueue).init(4);
			defaultBus=new EventBus(defaultQueue);
		}
		return(defaultBus);
	}
}
