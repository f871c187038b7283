/*
 * Translates runtime class and member names to a second naming taken from rows of type, mapped
 * name, argument list and runtime name. Either init fills two maps: a per-class member map keyed
 * by runtime class name, and a reverse map from mapped class name to runtime name. The signature
 * methods build text from reflection objects using mapped type names, then swap in a mapped member
 * name when that text is a key. Before init both maps are null and every lookup returns its input
 * unchanged.
 */
package com.fenvidor.rsb;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ClassMapper {

	/**
	 * Keyed by runtime class name; each inner map holds "class <runtime name>" plus one key per
	 * member row, all mapping to mapped names.
	 */
	private Map<String, Map<String, String>> membersByClass;
	private Map<String, String> classNamesByRenamed;

	/**
	 * Each row needs four entries, and member rows join the map of the nearest class row above, so
	 * the table must open with a class row. A row with null args gets a key without parentheses,
	 * which only getFieldSignature builds; a no-argument method row needs args "" to give
	 * "name()". Duplicate keys keep the later row.
	 */
	public void init(String mappings[][]) {
		this.membersByClass = new HashMap<String, Map<String, String>>();
		this.classNamesByRenamed = new HashMap<String, String>();

		Map<String, String> currentClassMembers = null;
		for (String[] mapping : mappings) {
			String type = mapping[0];
			String newName = mapping[1];
			String args = mapping[2];
			String oldName = mapping[3];
			if ("class".equals(type)) {
				currentClassMembers = new HashMap<String, String>();
				currentClassMembers.put("class " + oldName, newName);
				membersByClass.put(oldName, currentClassMembers);
				classNamesByRenamed.put(newName, oldName);
			} else {
				if (args != null) {
					currentClassMembers.put(type + " " + oldName + "(" + args + ")", newName);
				} else {
					currentClassMembers.put(type + " " + oldName, newName);
				}
			}
		}
	}

	/**
	 * Reads the same rows from a flat array in groups of four and prints each mapping as it loads.
	 */
	public void init(String mappings[]) {
		this.membersByClass = new HashMap<String, Map<String, String>>();
		this.classNamesByRenamed = new HashMap<String, String>();

		Map<String, String> currentClassMembers = null;
		for (int i = 0; i < mappings.length; i += 4) {
			String type = mappings[i];
			String newName = mappings[i + 1];
			String args = mappings[i + 2];
			String oldName = mappings[i + 3];
			if ("class".equals(type)) {
				currentClassMembers = new HashMap<String, String>();
				currentClassMembers.put("class " + oldName, newName);
				membersByClass.put(oldName, currentClassMembers);
				classNamesByRenamed.put(newName, oldName);
				System.out.println(oldName + " -> " + newName);
			} else {
				if (args != null) {
					currentClassMembers.put(type + " " + oldName + "(" + args + ")", newName);
					System.out.println("    " + type + " " + oldName + "(" + args + ") -> " + newName);
				} else {
					currentClassMembers.put(type + " " + oldName, newName);
					System.out.println("    " + type + " " + oldName + " -> " + newName);
				}
			}
		}
	}

	/**
	 * Example: with runtime class a mapped to Foo, a[][] loops twice to build "[][]", then
	 * prepends "Foo", giving "Foo[][]".
	 */
	public String getClassSignature(Class<?> clazz) {
		if (clazz.isArray()) {
			StringBuffer arraySignature = new StringBuffer();
			do {
				arraySignature.append("[]");
			} while ((clazz = clazz.getComponentType()).isArray());
			arraySignature.insert(0, getOriginalClassName(clazz));
			return arraySignature.toString();
		} else {
			return getOriginalClassName(clazz);
		}
	}

	public String getOriginalClassName(Class<?> clazz) {
		if (membersByClass == null) {
			return clazz.getName();
		}
		// Arrays keep descriptor form: a[][] becomes "[[LFoo;", while primitive arrays such as
		// int[][] return "[[I" unchanged.
		if (clazz.isArray()) {
			Class arrayClazz = clazz;
			StringBuffer arrayType = new StringBuffer();
			while (true) {
				clazz = clazz.getComponentType();
				arrayType.append('[');
				if (!clazz.isArray()) {
					break;
				}
			}
			if (clazz.isPrimitive()) {
				return arrayClazz.getName();
			}

			arrayType.append('L');
			String name = clazz.getName();
			Map<String, String> classMembers;
			String mappedName;
			if ((classMembers = membersByClass.get(name)) != null) {
				if ((mappedName = classMembers.get("class " + name)) != null) {
					name = mappedName;
				}
			}
			return arrayType.toString() + name + ';';
		} else {
			Map<String, String> classMembers;
			if ((classMembers = membersByClass.get(clazz.getName())) == null) {
				return clazz.getName();
			}
			String mappedName;
			if ((mappedName = classMembers.get("class " + clazz.getName())) != null) {
				return mappedName;
			} else {
				return clazz.getName();
			}
		}
	}

	/**
	 * Maps a mapped name back to its runtime name, also inside object-array descriptors, so
	 * "[[LFoo;" becomes "[[La;"; unknown names pass through.
	 */
	public String getNewClassName(String className) {
		if (membersByClass == null) {
			return className;
		}
		if (className.charAt(0) == '[') {
			int lastIndex = className.lastIndexOf('[');
			if (className.charAt(lastIndex + 1) == 'L') {
				String typePrefix = className.substring(0, lastIndex + 2);
				String namePart = className.substring(lastIndex + 2, className.length() - 1);
				String mappedName;
				if ((mappedName = classNamesByRenamed.get(namePart)) != null) {
					return typePrefix + mappedName + ';';
				} else {
					return typePrefix + namePart + ';';
				}
			}
		}
		String mappedClassName;
		if ((mappedClassName = classNamesByRenamed.get(className)) != null) {
			return mappedClassName;
		}
		return className;
	}

	/**
	 * Builds "<return> <name>(<params>)" with every type from getClassSignature, e.g. "Foo[]
	 * run(int,Bar)", and on a key hit replaces only the name part, so types stay mapped.
	 */
	public String getMethodSignature(Method method) {
		String returnType = getClassSignature(method.getReturnType());
		String methodName = method.getName();
		StringBuffer paramsBuffer = new StringBuffer();
		for (Class param : method.getParameterTypes()) {
			paramsBuffer.append(getClassSignature(param)).append(',');
		}
		// Drops the trailing comma; with no parameters params stays "".
		if (paramsBuffer.length() > 0) {
			paramsBuffer.delete(paramsBuffer.length() - 1, paramsBuffer.length());
		}
		String params = paramsBuffer.toString();
		String methodSignature = returnType + " " + methodName + "(" + params + ")";
		Map<String, String> classMembers;
		String mappedMethodName;
		if (membersByClass != null) {
			if ((classMembers = membersByClass.get(method.getDeclaringClass().getName())) != null) {
				if ((mappedMethodName = classMembers.get(methodSignature)) != null) {
					methodSignature = returnType + " " + mappedMethodName + "(" + params + ")";
				}
			}
		}
		return methodSignature;
	}

	/**
	 * Same lookup as getMethodSignature but with "<type> <name>" keys, which come from rows loaded
	 * with null args.
	 */
	public String getFieldSignature(Field field) {
		String fieldType = getClassSignature(field.getType());
		String fieldName = field.getName();
		String fieldSignature = fieldType + " " + fieldName;
		Map<String, String> classMembers;
		String mappedFieldName;
		if (membersByClass != null) {
			if ((classMembers = membersByClass.get(field.getDeclaringClass().getName())) != null) {
				if ((mappedFieldName = classMembers.get(fieldSignature)) != null) {
					fieldSignature = fieldType + " " + mappedFieldName;
				}
			}
		}
		return fieldSignature;
	}
}
