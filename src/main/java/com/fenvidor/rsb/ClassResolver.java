/*
 * Computes, once per Class, the reflective facts the rest of the package reads: remote interfaces,
 * an indexed method list, an instance field list, equals/hashCode override flags, an inner-class
 * flag and an optional restore hook. Every public getter goes through getClassInfo, which builds a
 * ClassInfo on first request and stores it in a synchronized map. Methods and fields are ordered
 * by comparators over classMapper signatures, so positions follow mapped names rather than
 * reflection order. The mapper should be initialized before the first lookup, since cached entries
 * keep orders computed under its state at that time.
 */
package com.fenvidor.rsb;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassResolver {

	/**
	 * Shared by all static methods and comparators here; re-initializing it changes later
	 * signatures but not entries already cached.
	 */
	public static ClassMapper classMapper = new ClassMapper();

	private static Map<Class, ClassInfo> classInfoCache = Collections.synchronizedMap(new HashMap<Class, ClassInfo>());
	private static ClassNameComparator classNameComparator = new ClassNameComparator();
	private static MethodComparator methodComparator = new MethodComparator();
	private static FieldComparator fieldComparator = new FieldComparator();
	public static boolean debug = false;

	static final class ClassInfo {
		private Class clazz;

		/**
		 * Null for classes that are not Remote; methods and methodIndexes are set only when the
		 * class is itself a Remote interface.
		 */
		public Class<?>[] remoteInterfaces;
		public Method[] methods;
		/**
		 * Maps each Method to its position in the sorted methods array.
		 */
		public Map<Method, Integer> methodIndexes;
		public Field[] fields;
		// bit 0x01: overrides equals, bit 0x02: overrides hashCode
		public int overrideFlags;
		public Method restoreTransientStateMethod;
		public boolean innerClass;

		public ClassInfo(Class clazz) {
			this.clazz = clazz;
		}

		/**
		 * Each entry prints its array position, then the mapped signature followed by the runtime
		 * form.
		 */
		@Override
		public final String toString() {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(classMapper.getClassSignature(clazz) + " -> " + clazz.getName());
			if (remoteInterfaces != null && remoteInterfaces.length > 0) {
				pw.println("    Remote interfaces:");
				for (int i = 0; i < remoteInterfaces.length; i++) {
					pw.println("        [" + i + "] " + classMapper.getClassSignature(remoteInterfaces[i])
							+ " -> " + remoteInterfaces[i]);
				}
			}

			if (fields != null && fields.length > 0) {
				pw.println("    Fields:");
				for (int i = 0; i < fields.length; i++) {
					pw.println("        [" + i + "] " + classMapper.getFieldSignature(fields[i])
							+ " -> " + fields[i]);
				}
			}

			if (methods != null && methods.length > 0) {
				pw.println("    Methods:");

				for (int i = 0; i < methods.length; i++) {
					pw.println("        [" + i + "] " + classMapper.getMethodSignature(methods[i])
							+ " -> " + methods[i]);
				}
			}

			// Flags 3 print "Overrides: equals hashCode"; flags 2 print "Overrides:  hashCode".
			if (overrideFlags != 0) {
				pw.println("    Overrides: "
						+ ((overrideFlags & 0x01) != 0 ? "equals" : "") + " "
						+ ((overrideFlags & 0x02) != 0 ? "hashCode" : ""));
			}
			if (restoreTransientStateMethod != null) {
				pw.println("    Restore transient state method");
			}
			pw.close();
			return sw.toString();
		}
	}

	public static Class<?>[] getRemoteInterfaces(Class<?> clazz) {
		ClassInfo classInfo = getClassInfo(clazz);
		return classInfo.remoteInterfaces;
	}

	public static Method[] getMethods(Class<?> clazz) {
		ClassInfo classInfo = getClassInfo(clazz);
		return classInfo.methods;
	}

	public static Method getRestoreTransientStateMethod(Class<?> clazz) {
		ClassInfo classInfo = getClassInfo(clazz);
		return classInfo.restoreTransientStateMethod;
	}

	public static boolean isInnerClass(Class<?> clazz) {
		ClassInfo classInfo = getClassInfo(clazz);
		return classInfo.innerClass;
	}

	public static String getClassName(Class<?> clazz) {
		return classMapper.getOriginalClassName(clazz);
	}

	/**
	 * The name is translated to its runtime form before loading, so mapped names can be passed in.
	 */
	public static Class<?> getClass(String name) throws Exception {
		return Class.forName(classMapper.getNewClassName(name));
	}

	public static int overridesMethods(Class<?> clazz) {
		ClassInfo classInfo = getClassInfo(clazz);
		return classInfo.overrideFlags;
	}

	/**
	 * Only Remote interfaces get methodIndexes, so m should be declared by such an interface; the
	 * result is its position in the sorted methods array.
	 */
	public static int getMethodIdx(Method m) {
		ClassInfo classInfo = getClassInfo(m.getDeclaringClass());
		return classInfo.methodIndexes.get(m).intValue();
	}

	public static Field[] getFields(Class<?> clazz) {
		ClassInfo classInfo = getClassInfo(clazz);
		return classInfo.fields;
	}

	/**
	 * Any exception while building prints a stack trace and returns null without caching, so the
	 * next call tries again.
	 */
	private static ClassInfo getClassInfo(Class clazz) {
		try {
			ClassInfo classInfo = classInfoCache.get(clazz);
			if (classInfo == null) {

				classInfo = new ClassInfo(clazz);
				if (Remote.class.isAssignableFrom(clazz)) {

					// getMethods includes methods inherited from superinterfaces; sorting by
					// mapped declaring-class then mapped method signature gives each method an
					// index that does not depend on reflection order.
					if (clazz.isInterface()) {
						classInfo.remoteInterfaces = new Class[]{clazz};
						classInfo.methods = clazz.getMethods();
						Arrays.sort(classInfo.methods, methodComparator);
						classInfo.methodIndexes = new HashMap<Method, Integer>();
						for (int i = 0; i < classInfo.methods.length; i++) {
							classInfo.methodIndexes.put(classInfo.methods[i], i);
						}
					} else {
						// Walks from the class up to but excluding Object, collecting directly
						// declared interfaces that extend Remote (the set drops repeats across
						// levels) and setting a flag bit when any level declares equals(Object) or
						// hashCode().
						Set<Class> classRemoteInterfaces = new HashSet<Class>();
						Class baseClass = clazz;
						while (baseClass != Object.class) {
							Class[] interfaces = baseClass.getInterfaces();
							for (int i = 0; i < interfaces.length; i++) {
								if (Remote.class.isAssignableFrom(interfaces[i])) {
									classRemoteInterfaces.add(interfaces[i]);
								}
							}
							if (hasDeclaredMethod(baseClass, "equals", Object.class)) {
								classInfo.overrideFlags |= 0x01;
							}
							if (hasDeclaredMethod(baseClass, "hashCode")) {
								classInfo.overrideFlags |= 0x02;
							}
							baseClass = baseClass.getSuperclass();
						}
						List<Class> remoteInterfaceList = new ArrayList<Class>(classRemoteInterfaces);
						// Sorted by runtime name, unlike methods and fields, which sort by mapped
						// signatures.
						Collections.sort(remoteInterfaceList, classNameComparator);
						classInfo.remoteInterfaces = new Class[remoteInterfaceList.size()];
						for (int i = 0; i < remoteInterfaceList.size(); i++) {
							classInfo.remoteInterfaces[i] = remoteInterfaceList.get(i);
						}
					}
				}

				// Non-Remote classes also reach here; their override flags stay 0. Only public
				// fields from getFields, inherited ones included, are considered, minus static and
				// transient ones.
				if (!clazz.isInterface()) {
					List<Field> fieldList = new ArrayList<Field>();
					Field[] fields = null;
					try {
						fields = clazz.getFields();
					} catch (Exception ignored) {
					}
					// A class nested in another and not declared static counts as inner.
					if (clazz.getEnclosingClass() != null && ((clazz.getModifiers() & Modifier.STATIC) == 0)) {
						classInfo.innerClass = true;
					}
					if (fields != null) {
						for (Field field : fields) {
							if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
								fieldList.add(field);
							}
						}
					}
					Collections.sort(fieldList, fieldComparator);
					classInfo.fields = new Field[fieldList.size()];
					for (int i = 0; i < classInfo.fields.length; i++) {
						classInfo.fields[i] = fieldList.get(i);
						try {
							// A failed setAccessible is ignored and the field is still listed.
							if (!classInfo.fields[i].isAccessible()) {
								classInfo.fields[i].setAccessible(true);
							}
						} catch (Exception ignored) {
						}
					}

					// Matching uses the mapped signature, so a method whose row maps it to a
					// no-argument void restoreTransientState matches whatever its runtime name;
					// the first match in getMethods order wins.
					for (Method method : clazz.getMethods()) {
						if ("void restoreTransientState()".equals(classMapper.getMethodSignature(method))) {
							classInfo.restoreTransientStateMethod = method;
							break;
						}
					}
				} else {
					// Interfaces get an empty field array, never null.
					classInfo.fields = new Field[0];
				}

				classInfoCache.put(clazz, classInfo);
				if (debug) {
					System.out.println(classInfo.toString());
					System.out.println();
				}
			}
			return classInfo;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True only when this class itself declares the method with exactly these parameter types;
	 * inherited ones do not count, which is why the caller walks superclasses.
	 */
	private static boolean hasDeclaredMethod(Class clazz, String name, Class... args) {
		try {
			clazz.getDeclaredMethod(name, args);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Orders by mapped declaring-class signature, then by mapped field signature.
	 */
	static final class FieldComparator implements Comparator {
		public final int compare(Object o1, Object o2) {
			Field f1 = (Field) o1;
			Field f2 = (Field) o2;

			int classCompare;
			if ((classCompare = classMapper.getClassSignature(f1.getDeclaringClass()).compareTo(classMapper.getClassSignature(f2.getDeclaringClass()))) == 0) {
				return classMapper.getFieldSignature(f1).compareTo(classMapper.getFieldSignature(f2));
			} else {
				return classCompare;
			}
		}
	}

	static final class MethodComparator implements Comparator {
		public final int compare(Object o1, Object o2) {
			Method m1 = (Method) o1;
			Method m2 = (Method) o2;

			int classCompare;
			if ((classCompare = classMapper.getClassSignature(m1.getDeclaringClass()).compareTo(classMapper.getClassSignature(m2.getDeclaringClass()))) == 0) {
				return classMapper.getMethodSignature(m1).compareTo(classMapper.getMethodSignature(m2));
			} else {
				return classCompare;
			}
		}
	}

	/**
	 * Compares runtime names from getName, with no mapping applied.
	 */
	static final class ClassNameComparator implements Comparator {
		public final int compare(Object o1, Object o2) {
			Class c1 = (Class) o1;
			Class c2 = (Class) o2;
			return c1.getName().compareTo(c2.getName());
		}
	}
}
