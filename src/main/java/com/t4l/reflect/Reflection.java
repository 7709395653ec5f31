package com.t4l.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers for calling optional parts of the program by name and describing constants.
 */
public class Reflection {

	/**
	 * Calls a static method that takes no arguments. Throws if the class or method is missing.
	 */
	public static Object invokeStaticMethod(String className, String methodName) throws Exception {
		Class c = Class.forName(className);
		Method m = c.getMethod(methodName, new Class[0]);
		return m.invoke(null, new Object[0]);
	}

	/**
	 * Creates an instance through the first public constructor that accepts the arguments.
	 * Returns null when there is none or it throws.
	 */
	public static Object create(String className, Object[] args) {
		if (args == null)
			args = new Object[0];
		try {
			Constructor[] constructors = Class.forName(className).getConstructors();
			for (int i = 0; i < constructors.length; i++) {
				Class[] types = constructors[i].getParameterTypes();
				if (types.length != args.length)
					continue;
				boolean fits = true;
				for (int j = 0; j < types.length && fits; j++)
					fits = args[j] == null ? !types[j].isPrimitive() : wrap(types[j]).isInstance(args[j]);
				if (fits)
					return constructors[i].newInstance(args);
			}
			System.err.println("Reflection: no constructor of " + className + " takes " + args.length + " such arguments.");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	private static Class wrap(Class c) {
		if (!c.isPrimitive())
			return c;
		if (c == Integer.TYPE)
			return Integer.class;
		if (c == Float.TYPE)
			return Float.class;
		if (c == Double.TYPE)
			return Double.class;
		if (c == Boolean.TYPE)
			return Boolean.class;
		if (c == Long.TYPE)
			return Long.class;
		if (c == Short.TYPE)
			return Short.class;
		if (c == Byte.TYPE)
			return Byte.class;
		return Character.class;
	}

	/**
	 * Returns the name of the first public static field of c that holds value, or the value
	 * itself as text when none does.
	 */
	public static String nameStaticField(Class c, Object value) {
		Field[] fields = c.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (!Modifier.isStatic(fields[i].getModifiers()))
				continue;
			try {
				Object v = fields[i].get(null);
				if (v != null && v.equals(value))
					return fields[i].getName();
			} catch (Exception e) {
			}
		}
		return String.valueOf(value);
	}

	/**
	 * Returns an int larger than every static int constant declared in c, so it and the values
	 * just above it cannot collide with them.
	 */
	public static int getUniqueInt(Class c) {
		int max = -1;
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getType() != Integer.TYPE || !Modifier.isStatic(fields[i].getModifiers()))
				continue;
			try {
				fields[i].setAccessible(true);
				max = Math.max(max, fields[i].getInt(null));
			} catch (Exception e) {
			}
		}
		return max + 1;
	}
}
