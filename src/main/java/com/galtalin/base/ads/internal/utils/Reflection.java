/*
 * Finds classes and calls methods by name at run time. classFound reports whether a class can be
 * loaded. MethodBuilder gathers a target, parameter classes and arguments, then execute looks up
 * and invokes the method in one step.
 */
package com.galtalin.base.ads.internal.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class Reflection {

    private Reflection() {
    }

    /**
     * Only ClassNotFoundException counts as absent; errors Class.forName throws while linking or
     * initializing the class still propagate.
     */
    public static boolean classFound(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Calls one method by name: on target, or, when isStatic is set, on targetClass. Parameters
     * are matched by the declared classes given to addParam, in order.
     */
    public static final class MethodBuilder {

        private final Object target;
        private final String methodName;
        private final List<Class<?>> paramClasses = new ArrayList<>();
        private final List<Object> params = new ArrayList<>();

        public boolean isStatic;
        public Class<?> targetClass;
        public boolean accessible;

        public MethodBuilder(Object target, String methodName) {
            this.target = target;
            this.methodName = methodName;
            // With a null target, targetClass starts null, so a static call must set targetClass
            // before execute, or getDeclaredMethod throws NullPointerException.
            this.targetClass = target != null ? target.getClass() : null;
        }

        public MethodBuilder addParam(Class<?> paramClass, Object param) {
            paramClasses.add(paramClass);
            params.add(param);
            return this;
        }

        public Object execute() throws Exception {
            // getDeclaredMethod sees only methods declared on targetClass itself, not inherited
            // ones, and matches the exact classes passed to addParam, e.g. Context.class, not a
            // subclass.
            Method method = targetClass.getDeclaredMethod(methodName, paramClasses.toArray(new Class<?>[0]));
            if (accessible) {
                // Needed to call private or package-private methods; without it invoke throws
                // IllegalAccessException on them.
                method.setAccessible(true);
            }
            // An exception thrown by the called method arrives wrapped in
            // InvocationTargetException.
            return method.invoke(isStatic ? null : target, params.toArray());
        }
    }
}
