// Stand-in for the Xposed framework's XposedHelpers: finds a method declared in a class and hooks it.
package de.robv.android.xposed;

import java.util.Arrays;

public final class XposedHelpers {
    /** The last argument is the callback, the ones before it the method's parameter classes. */
    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        // Every parameter type must be a Class in this stub; Xposed also accepts class-name
        // strings, which this copy rejects with ArrayStoreException.
        Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, n, Class[].class);
        try {
            return XposedBridge.hookMethod(clazz.getDeclaredMethod(methodName, types), (XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(e.getMessage());
        }
    }

    public static XC_MethodHook.Unhook findAndHookMethod(String className, ClassLoader classLoader, String methodName, Object... parameterTypesAndCallback) {
        try {
            return findAndHookMethod(Class.forName(className, false, classLoader), methodName, parameterTypesAndCallback);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
