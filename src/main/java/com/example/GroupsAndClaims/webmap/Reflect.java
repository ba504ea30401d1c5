package com.example.GroupsAndClaims.webmap;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflection for the optional map plug-ins, so this plug-in compiles and loads without them.
  * Overloads are picked by the runtime types of the arguments. */
final class Reflect {
    private Reflect() {}

    static Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    static Object call(Object target, String method, Object... args) throws Exception {
        return invoke(find(target.getClass().getMethods(), method, args), target, args);
    }

    static Object callStatic(Class<?> cls, String method, Object... args) throws Exception {
        return invoke(find(cls.getMethods(), method, args), null, args);
    }

    static Object construct(Class<?> cls, Object... args) throws Exception {
        return invoke(find(cls.getConstructors(), null, args), null, args);
    }

    /** The first member named {@code name} (any name when null) whose parameters take args. */
    private static Executable find(Executable[] members, String name, Object[] args)
            throws NoSuchMethodException {
        for (Executable m : members) {
            if (name != null && !m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                // wrap() turns a primitive type into its box, so an Integer fits an int. null fits
                // any parameter that is not primitive.
                fits = args[i] == null ? !types[i].isPrimitive()
                        : MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]);
            }
            if (fits) return m;
        }
        throw new NoSuchMethodException(name + " taking " + args.length + " arguments");
    }

    private static Object invoke(Executable m, Object target, Object[] args) throws Exception {
        // A public method declared by a non-public class (an implementation inside the map
        // plug-in) can only be invoked once made accessible.
        m.trySetAccessible();
        try {
            return m instanceof Method method ? method.invoke(target, args) : ((Constructor<?>) m).newInstance(args);
        } catch (InvocationTargetException e) {
            // The called member's own failure comes out, not the wrapper.
            if (e.getCause() instanceof Error err) throw err;
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }
}
