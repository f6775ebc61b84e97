/* Stand-in for Apple's Cocoa-Java NSSelector: a method named by its name and argument count. */
package com.apple.cocoa.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NSSelector {
    String name;
    int argumentCount;

    public NSSelector(String name, Class[] parameterTypes) {
        this.name = name;
        argumentCount = parameterTypes == null ? 0 : parameterTypes.length;
    }

    /** The Objective-C form of the name, e.g. "exportSchema:". */
    public String name() {
        return argumentCount == 0 ? name : name + ":";
    }

    /**
     * Unlike Cocoa-Java, which matches the constructor's parameter types, this takes the first
     * method up the class chain with this name and argument count.
     */
    public Method methodOnObject(Object target) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == argumentCount) {
                    m.setAccessible(true);
                    return m;
                }
        return null;
    }

    public boolean implementedByObject(Object target) {
        return target != null && methodOnObject(target) != null;
    }

    /** Calls the method on the target, passing each argument only where it fits the parameter. */
    public Object invoke(Object target, Object... args) {
        Method m = methodOnObject(target);
        if (m == null)
            throw new IllegalArgumentException(target.getClass().getName() + " does not respond to " + name());
        Class[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args != null && i < args.length ? args[i] : null;
            // An argument that does not fit gets the type's default (null, 0, false) instead of
            // failing the call.
            values[i] = fits(types[i], arg) ? arg : defaultValue(types[i]);
        }
        try {
            return m.invoke(target, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            if (cause instanceof Error)
                throw (Error)cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean fits(Class type, Object arg) {
        if (arg == null)
            return false;
        if (type == Integer.TYPE)
            return arg instanceof Integer;
        if (type == Boolean.TYPE)
            return arg instanceof Boolean;
        if (type.isPrimitive())
            return false;
        return type.isInstance(arg);
    }

    static Object defaultValue(Class type) {
        if (type == Boolean.TYPE)
            return Boolean.FALSE;
        if (type == Integer.TYPE)
            return 0;
        if (type == Float.TYPE)
            return 0f;
        if (type == Double.TYPE)
            return 0d;
        if (type == Long.TYPE)
            return 0L;
        if (type == Short.TYPE)
            return (short)0;
        return null;
    }
}
