/*
 * Encodes object graphs onto a DataOutput and decodes them from a DataInput as a series of
 * one-byte commands, each followed by its payload. Class names are sent once per Registry and are
 * then referred to by a short id. writeObjectRef and readObjectRef form the recursive core: each
 * picks a command for every value and hands the body to writeObjectData/readObjectData, to
 * writeSimpleType/readSimpleType or to the heavy-object pair. Both sides number each non-null
 * value in the order it is first met, so writer and reader must visit values in exactly the same
 * order. The class-id and remote-object tables live in the Registry and outlast a call, while the
 * reference numbering starts afresh with each writeObject or readObject.
 */
package com.fenvidor.rsb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * Every method is static and takes the Registry that holds class ids and remote-object tables; the
 * only state kept here is the shared kind cache.
 */
public class Streamer {

	/**
	 * Maps a class to its encoding kind. Weak keys let an entry go with its class, and the
	 * synchronized wrapper lets concurrent writers read and fill it.
	 */
	private static Map<Class,Integer> typeKinds;

	// 0 - simple types and serializable Enums 
	// 1 - field by field serialization 
	// 2 - heavy java serializable.
	// Wellknown simple types are predefined in typeKinds,
	// other classes are classified on first use and cached there.
	
	static {
		typeKinds = Collections.synchronizedMap( new WeakHashMap<Class,Integer>() );

		// Seeded classes skip classification in writeObjectRef. Class instances never reach the
		// lookup, because they take their own branch there.
		typeKinds.put( String.class, 0);
		typeKinds.put( Class.class, 0);

		typeKinds.put( Character.class, 0);
		typeKinds.put( Boolean.class, 0);

		typeKinds.put( Byte.class, 0);
		typeKinds.put( Short.class, 0);
		typeKinds.put( Integer.class, 0);
		typeKinds.put( Long.class, 0);
		typeKinds.put( Double.class, 0);
		typeKinds.put( Float.class, 0);

		// Values of these classes are written by writeSimpleType as an ID, as
		// language/country/variant or as a currency code, not field by field.
		typeKinds.put( TimeZone.class, 0);
		typeKinds.put( SimpleTimeZone.class, 0);
		typeKinds.put( Locale.class, 0);
		typeKinds.put( Date.class, 0);
		typeKinds.put( Currency.class, 0);
	}

	/**
	 * Each call starts a new identity-keyed reference table, so back-references never span two
	 * calls. The parent is null because a top-level value has no enclosing object.
	 */
	public static void writeObject( Registry r, Object obj, DataOutput out ) throws IOException {
		writeObjectRef( r, obj, null, out,  new IdentityHashMap<Object, Integer>() );
	}

	/**
	 * Reads exactly one value, together with any class definitions in front of it. The list index
	 * of each decoded object is its reference number, matching the numbers in the writer's
	 * IdentityHashMap.
	 */
	public static Object readObject( Registry r, DataInput in ) throws IOException {
		return readObjectRef( r, in, new ArrayList<Object>() );
	}
	
	////////////////////////  PRIVATE PART ////////////////////////////////////////////////////////////

			
	/**
	 * 
	 * @param r - registry
	 * @param obj - object to write
	 * @param parent - parent object for obj! Needs just for correct serialization of inner class! Can be null!
	 * @param out - output stream
	 * @param refs - already written objects and their reference numbers
	 */
	private static void writeObjectRef( Registry r, Object obj, Object parent, DataOutput out, 
							   Map<Object,Integer> refs ) throws IOException
	{
		// Null is a single zero byte and takes no reference number on either side.
		if ( obj == null ) {
			out.write(0);
			return;
		}
		// The lookup is by identity: an object already written costs command 2 plus its two-byte
		// number. Otherwise the object gets number refs.size() before its body is written, and the
		// reader adds it at the same point, so a cycle back to it resolves. Example: an ArrayList
		// whose only element is itself is numbered 0, and that element is written as the bytes 2,
		// 0, 0.
		if ( refs != null ) {
			Integer rid = refs.get(obj);
			if ( rid != null ) {
				out.write( 2 );
				out.writeShort( rid.intValue() );
				return;
			} else {
				rid = new Integer(refs.size());
				refs.put( obj, rid );
			}
		}
		
		int[] data;

		// ---- FIRST we have special case - REMOTE OBJECT ----
		if ( obj instanceof Remote ) {
			if ( !Proxy.isProxyClass( obj.getClass() ) ) {
				obj = r.manager.getProxyFor( obj );
			}
			Handler h = Registry.handlerOf( obj );
			// With no weak entry under the handler's UID, the object is described in full with
			// command 6 and exported. Otherwise command 7 sends only the registry and object ids,
			// which the reader maps back through getExportedObject.
			if ( r.getWeakObject(h.getObjUID()) == null ) {
				// Interfaces come from the real target when the handler has one, else from the
				// proxy's class. Each interface new to the registry is announced inline with
				// command 1 before the description that uses its id.
				Class<?>[] remif = ClassResolver.getRemoteInterfaces( h.getObject() != null ? h.getObject().getClass() : obj.getClass() );
				int[] ids = new int[ remif.length ];
				for  ( int i=0; i<remif.length; i++ ) {
					Class<?> c = remif[i];
					data = r.assignClassId( c );
					if ( data[1] == 1 ) {
						// need inforn id + name
						out.write( 1 );
						out.writeShort( data[0] );
						out.writeUTF( ClassResolver.getClassName( c ) );
					}
					ids[i] = data[0];
				}
				
				r.exportObject( h.getObjUID(), obj );
				// transmit object description
				out.write(6);
				// The interface count goes as a single byte, and the reader rejects zero.
				out.write(ids.length);
				for  ( int i=0; i<ids.length; i++ ) {
					out.writeShort( ids[i] );
				}
				// Bit 1 marks an overridden equals and bit 2 an overridden hashCode; the reader
				// passes these same bits to RemoteHandler.
				out.write( (h.isOverridesEquals() ? 1 : 0) | (h.isOverridesHashCode() ? 2 : 0) );
				out.writeShort( h.getRegUID() );
				out.writeInt( h.getObjID() );
			} else {
				// transmit object id
				out.write(7);
				out.writeShort( h.getRegUID() );
				out.writeInt( h.getObjID() );
			}
			
			return;
		} 
		
		
		// Collections and maps get past this check even when they are not Serializable. The reader
		// still requires Serializable of the class it instantiates, which is why isCreatable tests
		// it.
		if ( !(obj instanceof Serializable) && !(obj instanceof Collection) && !(obj instanceof Map) )
			throw new NotSerializableException( obj.getClass().getName() );
		
		int kind;
		// 0 - интегрированные значения: строки и простые типы!
		// 1 - сериализация с помощью полей
		// 2 - хеви-мэтл сериализация с помощью стандартного serializable...
		
		if ( !(obj instanceof Class) ) {
			Class<?> cls = obj.getClass();
			// Arrays are always sent field by field with command 4; in writeObjectData the element
			// type decides how each slot is written.
			if ( cls.isArray() ) kind = 1;
			else  {
				// Each class is classified once and then cached. Examples: a user Date subclass is
				// kind 0; java.util.UUID is kind 2 (java. prefix, not a collection);
				// java.util.HashMap is kind 1 because it is a Map; a user bean is kind 1.
				// java.sql.Timestamp fails the Date test on its prefix and ends up as kind 2.
				Integer knownKind = typeKinds.get( cls );
				if (knownKind == null) {
					if ( Enum.class.isAssignableFrom(cls) ) kind = 0;
					else if ( ( Date.class.isAssignableFrom(cls) && !cls.getName().startsWith( "java." ) ) || TimeZone.class.isAssignableFrom(cls) || Locale.class.isAssignableFrom(cls) ||
							  Currency.class.isAssignableFrom(cls) ) kind = 0;
					else if ( !Collection.class.isAssignableFrom(cls) && !Map.class.isAssignableFrom(cls) &&
								( cls.getName().startsWith( "java." ) || 
								cls.getName().startsWith( "javax." ) || 
								cls.getName().startsWith( "sun." ) ) ) kind = 2;
					else kind = 1;
					typeKinds.put(cls, kind);
				} else kind = knownKind;
			}
			if ( kind == 0 ) {
				writeSimpleType( r,out,obj );
			} else if ( kind == 1 ) {
				// a collection or map the reader could not create (a list view, an unmodifiable
				// wrapper, a key set) goes as a plain one with the same order
				if ( ( obj instanceof Collection || obj instanceof Map ) && !isCreatable( cls ) )
					cls = obj instanceof Map ? LinkedHashMap.class : obj instanceof Set ? LinkedHashSet.class : ArrayList.class;
				// The wire layout for kind 1 is: an optional class definition, command 4, the
				// class id, the outer object's reference number if the class is inner, then the
				// body from writeObjectData.
				int id = writeClass( r, out, cls );
				out.write( 4 );
				out.writeShort( id );
				// The enclosing object must be this value's parent and must be of exactly the
				// outer class, because the reader rebuilds the instance through a constructor that
				// takes that outer object. A null parent throws inside the try and ends in the
				// same IOException.
				if ( ClassResolver.isInnerClass( cls ) ) {
					// inner class instance needs a reference to its outer object
					String outerName = cls.getName().substring( 0, cls.getName().lastIndexOf( '$' ) );
					try {
						if ( !Class.forName( outerName ).equals( parent.getClass() ) )
							throw new ClassNotFoundException();
					} catch ( Exception e ) {
						throw new IOException( "Registry: wrong use of inner class - inner classes must be described at the same scope level theyused! Outer class name: "
								+outerName+", field's parent name: "+( parent != null ? parent.getClass() : "null" ) );
					}
					// The reader resolves this number against its own list to get the outer
					// instance to pass to the constructor.
					Integer outerRef = refs.get( parent );
					if ( outerRef == null )
						throw new IOException( "Registry: outer object does not exist in reference list!" );
					out.writeShort( outerRef.intValue() );
				}
				writeObjectData( r,obj,out,refs );
			} else if ( kind == 2 ) {
				// Command 5 wraps standard Java serialization. The nested stream is
				// self-contained, so objects inside it take no part in this stream's reference
				// numbering; only the outer object gets a number.
				out.write( 5 );
				writeHeavyObject( out,obj );
			}
			return;
		} else {
			// A Class value is sent as two class ids: one for Class itself, so the reader's
			// command 3 sees Class.class, and one for the class carried as the value. Either id is
			// defined first with command 1 if it is new.
			int id = writeClass( r, out, obj.getClass() );
			int valueId = writeClass( r, out, (Class<?>)obj );
			out.write( 3 );
			out.writeShort( id );
			out.writeShort( valueId );
		}
	
	}

	/**
	 * True when the reader could rebuild the class: it must be Serializable and either be an inner
	 * class or have a public no-argument constructor. getConstructor throws instead of returning
	 * null, and the catch turns that into false.
	 */
	private static boolean isCreatable( Class<?> cls ) {
		try {
			return Serializable.class.isAssignableFrom( cls ) && ( ClassResolver.isInnerClass( cls ) || cls.getConstructor() != null );
		} catch ( NoSuchMethodException e ) {
			return false;
		}
	}

	/**
	 * Returns the registry's id for the class. Command 1 with the id and the resolvable name is
	 * emitted only when assignClassId flags the id as newly assigned (second element 1); later
	 * uses send just the id.
	 */
	private static int writeClass( Registry r, DataOutput out, Class<?> cls ) throws IOException {
		int[] data = r.assignClassId(cls);
		if ( data[1] == 1 ) {
			out.write( 1 );
			out.writeShort( data[0] );
			out.writeUTF( ClassResolver.getClassName( cls ) );
		} 
		return data[0];
	}
	
	private static Object readObjectRef( Registry r, DataInput in, List<Object> refs )  throws IOException
	{
		// Loops so that any number of class definitions may come before the value. Each definition
		// binds an id in the registry's classById map and the loop continues; every other command
		// returns or throws.
		while ( true ){
			int cmd = in.readUnsignedByte();
			if ( cmd == 1 ) {
				// define class
				int clId = in.readUnsignedShort();
				String clName = in.readUTF();
				// define class
				try {
					Class<?> cls = ClassResolver.getClass( clName );
					r.classById.put(new Integer(clId),cls);
				} catch ( Exception e ) {
					throw new IOException("Registry: class not found "+clName,e );
				}
			} else {
				if ( cmd == 3 ) {
					// read simple object
					int classId = in.readUnsignedShort();
					Class<?> cls = r.classById.get(classId);

					if ( cls == null )
						throw new IOException( "Registry: class with id="+classId+" is not defined!" );
					Object value;
					
					// A Class value carries a second id, the class it stands for; any other simple
					// value is decoded from its class alone.
					if ( cls == Class.class ) {
						classId = in.readUnsignedShort();
						value = r.classById.get(classId);
					} else value = readSimpleType(cls,in);
					refs.add( value );
					return value;
					
				} else if ( cmd == 4 ) {
					int classId = in.readUnsignedShort();
					Class<?> cls = r.classById.get(new Integer(classId));
					
					if ( cls == null )
						throw new IOException( "Registry: class with id="+classId+" is not defined!" );
					if ( !Serializable.class.isAssignableFrom( cls ) )
						throw new IOException( "Registry: class "+cls+" is not serializable" );
					
					Object o;
					
					try {
						// An array's length follows right after the class id, because
						// writeObjectData writes the size first; the elements come after it.
						if ( cls.isArray() ) {
							int sz = in.readInt();
							o = Array.newInstance( cls.getComponentType(), sz );
						} else {
							// An inner-class instance is built through its public constructor that
							// takes the outer instance, fetched by the reference number the writer
							// placed after the class id. getConstructor matches the outer object's
							// exact runtime class.
							if ( ClassResolver.isInnerClass(cls) ) {
								int ref = in.readUnsignedShort();
								if ( ref >= refs.size() )
									throw new IOException( "Registry: error en protocol - invalid reference "+ref );
								Object outer = refs.get(ref);
								Constructor<?> cons;
								try {
									cons = cls.getConstructor( outer.getClass() );
								} catch ( Exception e ) {
									throw new IOException( "Registry: inner class "+cls.getName()+" does not have contructor( OuterClass )" );
								}
								o = cons.newInstance( outer );
							} else {
								Constructor<?> cons;
								try {
									cons = cls.getConstructor();
								} catch ( Exception e ) {
									throw new IOException( "Registry: class "+cls+" does not have public default constructor" );
								}
								o = cons.newInstance();
							}
						}
					} catch ( Exception e ) {
						throw new IOException( "Registry: error instantiating class "+cls,e );
					}
					
					// The object is added before its body is read, so back-references from inside
					// the body resolve to it, mirroring the writer's numbering.
					refs.add(o);
					readObjectData(r,o,in,refs);
					// Once all data is in place, the restore method found by ClassResolver, if
					// any, is invoked with no arguments so the object can rebuild transient state;
					// a failure there aborts the read.
					try {
						Method m = ClassResolver.getRestoreTransientStateMethod( cls );
						if ( m != null ) {
							m.invoke( o, null );
						}
						
					} catch ( Exception e ) {
						throw new IOException( "Registry: error invoking restoreTransientMethod on class "+cls, e );
					}
					return o;
				} else if ( cmd == 5 ) {
					//  heavy object 
					Object obj = readHeavyObject( in );
					refs.add( obj );
					return obj;
				} else if ( cmd == 6 ) {
					// update handler
					// first of all obtain interface class
					int sz = in.readUnsignedByte();
					if ( sz == 0 ) {
						throw new IOException( "Registry: remote class must implements at least one interface!" );
					}
					Class<?>[] cls = new Class[ sz ];
					for ( int i=0; i<cls.length; i++ ) {
						int objId = in.readUnsignedShort();
						cls[i] = r.classById.get(new Integer(objId));
						if ( cls[i] == null )
							throw new IOException( "Registry: class with id="+objId+" is not defined!" );
					}
					int overrideFlags = in.readUnsignedByte();
					int regId = in.readUnsignedShort();
					int objId = in.readInt();
					IntPair pair = new IntPair( regId, objId );
					Object proxy;
					// The registry lock keeps two concurrent reads of the same id pair from both
					// creating proxies. An existing proxy is reused and also takes the new
					// reference number.
					synchronized ( r ) {
						proxy = r.getWeakObject( pair );
						if ( proxy == null ) {
							// create new object 
							
							RemoteHandler rh = new RemoteHandler( pair, cls, r, (overrideFlags & 1) != 0, (overrideFlags & 2) != 0 );
							// The proxy is defined in the first interface's class loader,
							// implements every announced interface, and dispatches calls to the
							// RemoteHandler.
							proxy = Proxy.newProxyInstance( cls[0].getClassLoader(), cls, rh );
							r.putWeakObject( pair, proxy );
						} 
						refs.add( proxy );
					}
					return proxy;
				} else if ( cmd == 2 ) {
					// A back-reference returns the earlier object itself and adds nothing to the
					// list. An index past the end of the list fails instead of yielding null.
					int ref = in.readUnsignedShort();
					if ( ref >= refs.size() )
						throw new IOException( "Registry: error en protocol - invalid reference "+ref );
					return refs.get(ref);
				} else if ( cmd == 7 ) {
					int regId = in.readUnsignedShort();
					int objId = in.readInt();
					// Command 7 names an object this side exported. The registry returns its
					// proxy, but the caller receives the handler's target object rather than the
					// proxy.
					Object proxy = r.getExportedObject( new IntPair( regId, objId )  );
					if ( proxy == null ) {
						throw new IOException( "Registry: invalid object reference "+regId+":"+objId );
					}
					proxy = ((Handler)Proxy.getInvocationHandler( proxy )).getObject();
					refs.add( proxy );
					return proxy;
				} else if ( cmd == 0 ){
					return null;
				} else {
					throw new IOException( "Registry: unknown object type "+cmd );
				}
			}
		}
	}
	
	/**
	 * Decodes the arguments of m in parameter order. Primitives are read raw at their fixed width;
	 * every other parameter is a separate readObject call with its own reference numbering, so an
	 * object passed twice arrives as two instances. Any failure is wrapped in IOException.
	 */
	public static Object[] readParams( Registry reg, Method m, DataInput in ) throws IOException {
		Class<?>[] types = m.getParameterTypes();
		Object[] params = new Object[ types.length ];
		for (int i = 0; i < types.length; i++) 
		{
			Class<?> type = types[i];
			try {
				if ( type.isPrimitive() ) 
				{
					if (type == java.lang.Integer.TYPE) params[i] = new Integer(in.readInt());
					else if (type == java.lang.Long.TYPE) params[i] = new Long(in.readLong());
					else if (type == java.lang.Double.TYPE) params[i] = new Double(in.readDouble());
					else if (type == java.lang.Boolean.TYPE) params[i] = new Boolean(in.readBoolean());
					else if (type == java.lang.Byte.TYPE) params[i] = new Byte(in.readByte());
					else if (type == java.lang.Short.TYPE) params[i] = new Short(in.readShort());
					else if (type == java.lang.Float.TYPE) params[i] = new Float(in.readFloat());
					else if (type == java.lang.Character.TYPE) params[i] = new Character(in.readChar());
				} else {
					params[i] = readObject( reg, in );
				}
			} catch ( Exception e ) {
				throw new IOException( e );
			}
		}
		return params;
	}
	
	/**
	 * Mirror of readParams: params must match the parameter types, and a primitive slot needs its
	 * wrapper, else the cast fails and is rethrown as IOException. Example: for (int, String) with
	 * 7 and "a", the output is the four bytes of 7 followed by a complete writeObject of "a".
	 */
	public static void writeParams( Registry reg, Method m, DataOutput out, Object[] params ) throws IOException {
		Class<?>[] types = m.getParameterTypes();
		for (int i = 0; i < types.length; i++) 
		{
			Class<?> type = types[i];
			try {
				if ( type.isPrimitive() ) 
				{
					if (type == java.lang.Integer.TYPE) out.writeInt( ((Integer)params[i]).intValue() );
					else if (type == java.lang.Long.TYPE) out.writeLong( ((Long)params[i]).longValue() );
					else if (type == java.lang.Double.TYPE) out.writeDouble( ((Double)params[i]).doubleValue() );
					else if (type == java.lang.Boolean.TYPE) out.writeBoolean( ((Boolean)params[i]) .booleanValue() );
					else if (type == java.lang.Byte.TYPE) out.writeByte( ((Byte)params[i]) .byteValue() );
					else if (type == java.lang.Short.TYPE) out.writeShort( ((Short)params[i]) .shortValue() );
					else if (type == java.lang.Float.TYPE) out.writeFloat( ((Float)params[i]) .floatValue() );
					else if (type == java.lang.Character.TYPE) out.writeChar( ((Character)params[i]) .charValue() );
				} else {
					writeObject( reg, params[i], out );
				}
			} catch ( Exception e ) {
				throw new IOException( e );
			}
		}
	}
	
	/**
	 * Writes one field or element value. A primitive type writes the boxed obj at its raw width
	 * with no command byte; anything else goes through writeObjectRef with parent as the enclosing
	 * object, sharing the caller's reference table, including the table a Streamable receives.
	 */
	public static void writeValue( Registry r, Class<?> type, Object obj, Object parent, DataOutput out, 
							 Map<Object,Integer> refs ) throws IOException {
		if ( type.isPrimitive() ) 
		{
			if (type == java.lang.Integer.TYPE) out.writeInt( ((Integer)obj).intValue() );
			else if (type == java.lang.Long.TYPE) out.writeLong( ((Long)obj).longValue() );
			else if (type == java.lang.Double.TYPE) out.writeDouble( ((Double)obj).doubleValue() );
			else if (type == java.lang.Boolean.TYPE) out.writeBoolean( ((Boolean)obj).booleanValue() );
			else if (type == java.lang.Byte.TYPE) out.writeByte( ((Byte)obj).byteValue() );
			else if (type == java.lang.Short.TYPE) out.writeShort( ((Short)obj).shortValue() );
			else if (type == java.lang.Float.TYPE) out.writeFloat( ((Float)obj).floatValue() );
			else if (type == java.lang.Character.TYPE) out.writeChar( ((Character)obj).charValue() );
		} else {
			writeObjectRef( r, obj, parent, out, refs );
		}
	}
	
	
	private static void writeObjectData( Registry r, Object obj, DataOutput out, Map<Object, Integer> referenceMap )
			throws IOException 
	{
		Class<?> cls = obj.getClass();
		// An array body is its length as an int followed by the elements. Primitive arrays write
		// raw values, and object arrays recurse with the array as parent.
		if ( cls.isArray() ) {
			int sz = Array.getLength( obj );
			out.writeInt( sz );
			if ( cls == long[].class ) {
				long[] array = (long[])obj;
				for ( int i=0; i<array.length; i++ ) 
					out.writeLong( array[i] );
			} else if ( cls == int[].class ) {
				int[] array = (int[])obj;
				for ( int i=0; i<array.length; i++ ) 
					out.writeInt( array[i] );
			} else if ( cls == short[].class ) {
				short[] array = (short[])obj;
				for ( int i=0; i<array.length; i++ ) 
					out.writeShort( array[i] );
			} else if ( cls == byte[].class ) {
				byte[] array = (byte[])obj;
				for ( int i=0; i<array.length; i++ ) 
					out.writeByte( array[i] );
			} else if ( cls == double[].class ) {
				double[] array = (double[])obj;
				for ( int i=0; i<array.length; i++ ) 
					out.writeDouble( array[i] );
			} else if ( cls == float[].class ) {
				float[] array = (float[])obj;
				for ( int i=0; i<array.length; i++ ) 
					out.writeFloat( array[i] );
			} else if ( cls == char[].class ) {
				char[] array = (char[])obj;
				for ( int i=0; i<array.length; i++ ) 
					out.writeChar( array[i] );
			} else if ( cls == boolean[].class ) {
				boolean[] array = (boolean[])obj;
				for ( int i=0; i<array.length; i++ ) 
					out.writeBoolean( array[i] );
			} else {
				Object[] array = (Object[])obj;
				for ( int i=0; i<array.length; i++ ) 
					writeObjectRef( r, array[i], obj, out , referenceMap);
			}
		} else  {
			// A collection writes its size and then its elements in iteration order; a map writes
			// keys and values alternately. The reader adds them back in the same order.
			if ( Collection.class.isAssignableFrom( cls ) ) {
				// output all elements as collection entries
				Collection<?> col = (Collection<?>)obj;
				out.writeInt( col.size() );
				for ( Object e : col ) {
					writeObjectRef( r, e, col, out, referenceMap );
				}
			} else if ( Map.class.isAssignableFrom( cls ) ) {
				Map<?,?> map = (Map<?,?>)obj;
				out.writeInt( map.size() );

				for ( Map.Entry<?,?> e : map.entrySet() ) {
					writeObjectRef( r, e.getKey(), map, out, referenceMap );
					writeObjectRef( r, e.getValue(), map, out, referenceMap  );
				}
			} else if ( Streamable.class.isAssignableFrom( cls ) ) {
				((Streamable)obj).writeObjectData( r, out, referenceMap );
			} else {
				// Otherwise each non-static, non-transient field returned by
				// ClassResolver.getFields is written in that array's order. The reader walks the
				// same array, so this field order is the wire contract; the owner object is passed
				// as parent for inner-class values.
				Field[] fld = ClassResolver.getFields(cls);
				for ( int i = 0; i<fld.length; i++ ) {
					Field f = fld[i];
					int m = f.getModifiers();
					if ( !Modifier.isStatic(m) && !Modifier.isTransient(m) ) {
						Class<?> type = f.getType();
						Object value;
						try {
							// Any reflective failure while reading the field ends the write as an
							// IOException.
							value = f.get(obj);
						} catch ( Exception e ) {
							throw new IOException(e);
						}
						
						// A StreamBindingAnnotation re-types a numeric field on the wire:
						// TRANSIENT skips the field, and the other kinds narrow the value to a
						// fixed primitive width, with signed and unsigned variants writing the
						// same bits. Example: a long field holding 4294967295 bound as UINT is
						// written as the int -1.
						StreamBindingAnnotation annot = f.getAnnotation( StreamBindingAnnotation.class );
						if ( annot != null ) {
							// perform type correction
							if ( annot.streamType() == TypeBinding.TRANSIENT )
								continue;
							if ( annot.streamType() == TypeBinding.LONG || annot.streamType() == TypeBinding.ULONG ) {
								value = new Long( ((Number)value).longValue() );
								type = Long.TYPE;
							}
							else if ( annot.streamType() == TypeBinding.INT || annot.streamType() == TypeBinding.UINT ) {
								value = new Integer( ((Number)value).intValue() );
								type = Integer.TYPE;
							}
							else if ( annot.streamType() == TypeBinding.SHORT || annot.streamType() == TypeBinding.USHORT ) {
								value = new Short( ((Number)value).shortValue() );
								type = Short.TYPE;
							}
							else if ( annot.streamType() == TypeBinding.BYTE || annot.streamType() == TypeBinding.UBYTE ) {
								value = new Byte( ((Number)value).byteValue() );
								type = Byte.TYPE;
							}
							else if ( annot.streamType() == TypeBinding.FLOAT ) {
								value = new Float( ((Number)value).floatValue() );
								type = Float.TYPE;
							}
							else if ( annot.streamType() == TypeBinding.DOUBLE ) {
								value = new Double( ((Number)value).doubleValue() );
								type = Double.TYPE;
							}
						}
						
						writeValue( r, type, value, obj, out, referenceMap );
					}
				}
			}
		}
	}
	
	
	/**
	 * Counterpart of writeValue: a primitive type reads its raw width and returns the boxed value,
	 * and anything else reads a full command-prefixed value. void, which is also primitive, is
	 * rejected.
	 */
	public static Object readValue( Registry r, Class<?> type, DataInput in, List<Object> refs ) throws IOException {
		if ( type.isPrimitive() ) 
		{
			if (type == java.lang.Integer.TYPE) return new Integer(in.readInt());
			else if (type == java.lang.Long.TYPE) return new Long(in.readLong());
			else if (type == java.lang.Double.TYPE) return new Double(in.readDouble());
			else if (type == java.lang.Boolean.TYPE) return  new Boolean(in.readBoolean());
			else if (type == java.lang.Byte.TYPE) return new Byte(in.readByte());
			else if (type == java.lang.Short.TYPE) return new Short(in.readShort());
			else if (type == java.lang.Float.TYPE) return new Float(in.readFloat());
			else if (type == java.lang.Character.TYPE) return  new Character(in.readChar());
			else {
				throw new IOException( "Unknown type: "+type );
			}
		} else {
			return readObjectRef( r, in, refs );
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void readObjectData( Registry r, Object obj, DataInput in, List<Object> refs ) throws IOException {
		Class<?> cls = obj.getClass();
		// The array was already created with the streamed length, so only the elements are read
		// here, as many as that length.
		if ( cls.isArray() ) {
			int sz = Array.getLength( obj );
			if ( cls == long[].class ) {
				for ( int i=0; i<sz; i++ ) 
					Array.setLong(obj, i, in.readLong());
			} else if ( cls == int[].class ) {
				for ( int i=0; i<sz; i++ ) 
					Array.setInt( obj, i, in.readInt() );
			} else if ( cls == short[].class ) {
				for ( int i=0; i<sz; i++ ) 
					Array.setShort( obj, i, in.readShort() );
			} else if ( cls == byte[].class ) {
				for ( int i=0; i<sz; i++ ) 
					Array.setByte( obj, i, in.readByte() );
			} else if ( cls == double[].class ) {
				for ( int i=0; i<sz; i++ ) 
					Array.setDouble( obj, i, in.readDouble() );
			} else if ( cls == float[].class ) {
				for ( int i=0; i<sz; i++ ) 
					Array.setFloat( obj, i, in.readFloat() );
			} else if ( cls == char[].class ) {
				for ( int i=0; i<sz; i++ ) 
					Array.setChar( obj, i, in.readChar() );
			} else if ( cls == boolean[].class ) {
				for ( int i=0; i<sz; i++ ) 
					Array.setBoolean( obj, i, in.readBoolean() );
			} else {
				for ( int i=0; i<sz; i++ ) 
					Array.set( obj, i, readObjectRef( r, in, refs ));
			}
		} else  {
			if ( Collection.class.isAssignableFrom( cls ) ) {
				// read all elements as collection entries
				Collection<Object> col = (Collection<Object>)obj;
				int sz = in.readInt();
				for ( int i=0; i<sz; i++ ) {
					col.add(readObjectRef( r, in, refs ));
				}
			} else if ( Map.class.isAssignableFrom( cls ) ) {
				Map<Object,Object> map = (Map<Object,Object>)obj;
				int sz = in.readInt();

				for ( int i=0; i<sz; i++ ) {
					map.put( readObjectRef( r, in, refs ), readObjectRef(r, in, refs ) );
				}
			} else if ( Streamable.class.isAssignableFrom( cls ) ) {
				((Streamable)obj).readObjectData(r, in, refs );
			} else {
				// Fields are read in the same order in which writeObjectData writes them. A
				// TRANSIENT binding is skipped on both sides, so the two streams stay aligned.
				Field[] fld = ClassResolver.getFields(cls);
				for ( int i = 0; i<fld.length; i++ ) {
					Field f = fld[i];
					int m = f.getModifiers();
					if ( !Modifier.isStatic(m) && !Modifier.isTransient(m) ) {
						Class<?> type = f.getType();
						
						Object v = null;
						
						StreamBindingAnnotation annot = f.getAnnotation( StreamBindingAnnotation.class );
						// A bound field is read at its wire width, with unsigned kinds widened by
						// masking, and then converted to the field's declared numeric type.
						// Example: a UINT wire int -1 becomes 4294967295L; a USHORT wire -1 gives
						// 65535; a UBYTE wire -1 gives 255.
						if ( annot != null ) {
							// perform type correction
							if ( annot.streamType() == TypeBinding.TRANSIENT )
								continue;
							if ( annot.streamType() == TypeBinding.LONG ) {
								v = readValue( r, Long.TYPE, in, refs );
							}
							else if ( annot.streamType() == TypeBinding.INT ) {
								v = readValue( r, Integer.TYPE, in, refs );
							}
							else if ( annot.streamType() == TypeBinding.SHORT ) {
								v = readValue( r, Short.TYPE, in, refs );
							}
							else if ( annot.streamType() == TypeBinding.BYTE ) {
								v = readValue( r, Byte.TYPE, in, refs );
							}
							else if ( annot.streamType() == TypeBinding.ULONG ) {
								v = ((Number)readValue( r, Long.TYPE, in, refs )).longValue();
							}
							else if ( annot.streamType() == TypeBinding.UINT ) {
								v = new Long( ((Number)readValue( r, Integer.TYPE, in, refs )).intValue() & 0xFFFFFFFFL );
							}
							else if ( annot.streamType() == TypeBinding.USHORT ) {
								v = new Integer( ((Number)readValue( r, Short.TYPE, in, refs )).shortValue() & 0xFFFF );
							}
							else if ( annot.streamType() == TypeBinding.UBYTE ) {
								v = new Integer( ((Number)readValue( r, Byte.TYPE, in, refs )).shortValue() & 0xFF );
							}
							else if ( annot.streamType() == TypeBinding.DOUBLE ) {
								v = readValue( r, Double.TYPE, in, refs );
							}
							else if ( annot.streamType() == TypeBinding.FLOAT ) {
								v = readValue( r, Float.TYPE, in, refs );
							}
							// The value is narrowed or widened to the field's wrapper type; a
							// field of any other type is set to null.
							if ( type == Long.TYPE || type == Long.class ) {
								v = new Long( ((Number)v).longValue() );
							} else if ( type == Integer.TYPE || type == Integer.class ) {
								v = new Integer( ((Number)v).intValue() );
							} else if ( type == Short.TYPE || type == Short.class ) {
								v = new Short( ((Number)v).shortValue() );
							} else if ( type == Byte.TYPE || type == Byte.class ) {
								v = new Byte( ((Number)v).byteValue() );
							} else if ( type == Double.TYPE || type == Double.class ) {
								v = new Double( ((Number)v).doubleValue() );
							} else if ( type == Float.TYPE || type == Float.class ) {
								v = new Float( ((Number)v).floatValue() );
							} else {
								v = null;
							}
						} else {
							// An unbound field decodes by its declared type, raw if primitive,
							// otherwise through readObjectRef.
							v = readValue( r, type, in, refs );
						}
						
						try {
							// set needs a value assignable to the field; a failure becomes
							// IOException.
							f.set(obj,v);
						} catch ( Exception e ) {
							throw new IOException(e);
						}
					}
				}
			}
		}
	}

	/**
	 * obj is Java-serialized into memory first so its byte length can lead the payload; the reader
	 * uses that length to take exactly these bytes.
	 */
	private static void writeHeavyObject( DataOutput out, Object obj ) throws IOException {
		if ( Registry.debug ) {
			System.out.println( "WARNING! Heavy serialization of object "+obj+" of class "+obj.getClass() );
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream( bout );
		oout.writeObject( obj );
		oout.close();
		byte[] b = bout.toByteArray();
		out.writeInt( b.length );
		out.write( b );
	}

	/**
	 * Reads the length-prefixed block and deserializes it. Only classes and proxy interfaces whose
	 * names pass isHeavyClassName are resolved, and these are the same java./javax./sun. prefixes
	 * that make the writer choose kind 2. Any other name raises InvalidClassException, which comes
	 * out wrapped in IOException.
	 */
	private static Object readHeavyObject( DataInput in ) throws IOException {
		int sz = in.readInt();
		byte[] b = new byte[sz];
		
		in.readFully(b);
		ObjectInputStream oin = new ObjectInputStream( new ByteArrayInputStream(b) ) {
			@Override
			protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
				if ( !isHeavyClassName( desc.getName() ) )
					throw new InvalidClassException( desc.getName(), "Registry: class is not allowed in heavy object" );
				return super.resolveClass( desc );
			}

			@Override
			protected Class<?> resolveProxyClass( String[] interfaces ) throws IOException, ClassNotFoundException {
				for ( String name : interfaces ) {
					if ( !isHeavyClassName( name ) )
						throw new InvalidClassException( name, "Registry: interface is not allowed in heavy object" );
				}
				return super.resolveProxyClass( interfaces );
			}
		};
		Object res;
		try {
			res = oin.readObject();
		} catch ( Exception e ) {
			throw new IOException( "Registry: heavy object read failed", e );
		}
		oin.close();
		return res;
	}

	/**
	 * Strips leading array brackets from a JVM class name and tests the element name. Examples:
	 * "[I" leaves "I", a one-letter primitive code, and passes; "[[Ljava.lang.String;" becomes
	 * "java.lang.String" and passes; "com.x.Foo" fails.
	 */
	private static boolean isHeavyClassName( String name ) {
		int i = 0;
		while ( i < name.length() && name.charAt(i) == '[' ) i++;
		String n = name.substring( i );
		if ( i > 0 ) {
			if ( n.length() == 1 ) return true;
			if ( n.startsWith( "L" ) && n.endsWith( ";" ) ) n = n.substring( 1, n.length() - 1 );
		}
		return n.startsWith( "java." ) || n.startsWith( "javax." ) || n.startsWith( "sun." );
	}
	
	/**
	 * Each branch emits an optional class definition, command 3, the class id, then the value.
	 * TimeZone, Locale and Currency subclasses are announced as their base class, so the reader's
	 * branch for that base applies.
	 */
	private static void writeSimpleType( Registry r, DataOutput out, Object obj ) throws IOException {
		Class<?> cls = obj.getClass();
		
		if ( TimeZone.class.isAssignableFrom(cls) ) {
			int classId= writeClass( r, out, TimeZone.class );
			out.write( 3 );
			out.writeShort( classId );
			out.writeUTF( ((TimeZone)obj).getID() );
		} else if ( Locale.class.isAssignableFrom(cls)) {
			int classId= writeClass( r, out, Locale.class );
			out.write( 3 );
			out.writeShort( classId );
			Locale l = (Locale)obj;
			out.writeUTF( l.getLanguage() );
			out.writeUTF( l.getCountry() );
			out.writeUTF( l.getVariant() );
		} else if (Currency.class.isAssignableFrom(cls)) {
			int classId= writeClass( r, out, Currency.class );
			out.write( 3 );
			out.writeShort( classId );
			out.writeUTF( ((Currency)obj).getCurrencyCode() );
		} else {
			// class transmitted by id, followed by the value itself; an enum constant with a body
			// goes as its enum class
			int classId= writeClass( r, out, obj instanceof Enum ? ((Enum<?>)obj).getDeclaringClass() : cls );
			out.write( 3 );
			out.writeShort( classId );
			if ( cls == String.class )
				out.writeUTF( (String)obj );
			else if ( obj instanceof Enum ) {
				// The ordinal goes as one byte and the reader uses it as an unsigned index into
				// getEnumConstants, so both sides need the same constant order.
				out.write( ((Enum<?>)obj).ordinal() );
			} else {
				if ( Number.class.isAssignableFrom( cls ) ) {
					if ( cls == Integer.class ) 
					{
						out.writeInt( ((Integer)obj).intValue() );
					} else if ( cls == Long.class ) 
					{
						out.writeLong( ((Long)obj).longValue() );
					} else if ( cls == Byte.class )  
					{
						out.writeByte( ((Byte)obj).byteValue() );
					} else if ( cls == Short.class )   
					{
						out.writeShort( ((Short)obj).shortValue() );
					} else  if ( cls == Double.class ) 
					{
						out.writeDouble( ((Double)obj).doubleValue() );
					} else if ( cls == Float.class )  
					{
						out.writeFloat( ((Float)obj).floatValue() );
					} else {
						throw new IOException( "Unsupported simple type: "+cls );
					}
				} else if ( cls == Boolean.class ) {
					out.writeBoolean( ((Boolean)obj).booleanValue() );
				} else if ( Date.class.isAssignableFrom( cls ) ) {
					// A Date subclass keeps its own class id but carries only the millisecond
					// time, and readSimpleType returns a plain Date for it.
					out.writeLong( ((Date)obj).getTime() );
				} else if ( cls == Character.class ) {
					out.writeChar( ((Character)obj).charValue() );
				} else {
					throw new IOException( "Unsupported simple type: "+cls );
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Object readSimpleType( Class<?> cls, DataInput in ) throws IOException {

		// The decoder is chosen from the class id alone, matching the layout writeSimpleType used
		// for that class.
		if ( cls == String.class ) 
			return in.readUTF();
		else if ( Enum.class.isAssignableFrom( cls ) ) {
			Class<Enum> enCls = (Class<Enum>)cls;
			return enCls.getEnumConstants()[in.readUnsignedByte()];
		} else 	if ( Number.class.isAssignableFrom( cls ) ) {
			if ( cls == Integer.class )
				return new Integer( in.readInt() );
			else if ( cls == Long.class )
				return new Long( in.readLong() );
			else if ( cls == Byte.class )
				return new Byte( in.readByte() );
			else if ( cls == Short.class )
				return new Short( in.readShort() );
			else if ( cls == Double.class )
				return new Double( in.readDouble() );
			else if ( cls == Float.class )
				return new Float( in.readFloat() );
			else
				throw new IOException( "Unsupported simple type: "+cls );
		} else if ( cls == Boolean.class ) {
			return new Boolean( in.readBoolean() );
		} else if ( cls == Character.class ) {
			return new Character( in.readChar() );
		} else if ( Date.class.isAssignableFrom( cls ) ) {
			return new Date( in.readLong() );
		} else if ( cls == SimpleTimeZone.class ) {
			// This is the static TimeZone lookup by ID, reached through the subclass; it returns
			// whatever TimeZone the ID resolves to, and GMT for an unknown ID.
			return SimpleTimeZone.getTimeZone( in.readUTF() );
		} else if ( TimeZone.class.isAssignableFrom( cls ) ) {
			return TimeZone.getTimeZone( in.readUTF() );
		} else if ( Locale.class.isAssignableFrom( cls )) {
			// Language, country and variant arrive as three strings in that order.
			String l = in.readUTF();
			String c = in.readUTF();
			String v = in.readUTF();
			Locale loc;
			if ( c == null ) loc = new Locale(l);
			else if ( v == null ) loc = new Locale(l,c);
			else loc = new Locale(l,c,v);
			return loc;
		} else if ( Currency.class.isAssignableFrom(cls)) {
			// Currency.getInstance rejects an unknown code with IllegalArgumentException, which is
			// not caught here.
			return Currency.getInstance( in.readUTF() );
		} else {
			throw new IOException( "Unsupported simple type: "+cls );
		}
	}
	
	
}
