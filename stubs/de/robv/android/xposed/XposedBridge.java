// Stand-in for the Xposed framework's XposedBridge. Xposed's own hooking needs ART; here Byte Buddy
// inlines Advice into the hooked method by retransformation, and the Advice calls back in here.
package de.robv.android.xposed;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatchers;

public final class XposedBridge {
    private static final Map<Member, Set<XC_MethodHook>> hooks = new ConcurrentHashMap<>();
    private static final Object[] NONE = new Object[2];
    private static Instrumentation instrumentation;

    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> cls, String name, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> set = new HashSet<>();
        for (Method m : cls.getDeclaredMethods())
            if (m.getName().equals(name))
                set.add(hookMethod(m, callback));
        return set;
    }

    static synchronized XC_MethodHook.Unhook hookMethod(Method m, XC_MethodHook callback) {
        if (!hooks.containsKey(m)) {
            if (instrumentation == null)
                instrumentation = ByteBuddyAgent.install();
            new AgentBuilder.Default().disableClassFormatChanges()
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    .type(ElementMatchers.is(m.getDeclaringClass()), ElementMatchers.is(m.getDeclaringClass().getClassLoader()))
                    .transform((builder, type, loader, module, domain) -> builder.visit(Advice.to(Hook.class).on(ElementMatchers.is(m))))
                    .installOn(instrumentation);
            hooks.put(m, new CopyOnWriteArraySet<>());
        }
        hooks.get(m).add(callback);
        return callback.new Unhook(m);
    }

    static void unhook(Member m, XC_MethodHook callback) {
        hooks.get(m).remove(callback);
    }

    /**
     * Prints the trace to standard error in this stub, where Xposed writes it to its own log.
     */
    public static void log(Throwable t) {
        t.printStackTrace();
    }

    /** Called on entry of a hooked method: runs the before-hooks; element 0 set skips the method. */
    public static Object[] before(Method m, Object thisObject, Object[] args) {
        Set<XC_MethodHook> set = hooks.get(m);
        if (set == null || set.isEmpty())
            return NONE;
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = m;
        param.thisObject = thisObject;
        param.args = args;
        // Every before-hook runs here even after one has set a result; Xposed stops at the hook
        // that sets it.
        for (XC_MethodHook h : set) {
            try {
                h.beforeHookedMethod(param);
            } catch (Throwable t) {
                // A hook that throws keeps any result it set here; Xposed clears that result and
                // returnEarly.
                log(t);
            }
        }
        return new Object[]{param.returnEarly ? param : null, param};
    }

    /** Called on return of a hooked method: runs the after-hooks and gives the result to return. */
    public static Object after(Object[] state, Object result) {
        XC_MethodHook.MethodHookParam param = (XC_MethodHook.MethodHookParam) state[1];
        if (param == null)
            return result;
        if (!param.returnEarly)
            param.result = result;
        // After-hooks run in the same order as before-hooks in this stub; Xposed runs them in
        // reverse.
        for (XC_MethodHook h : hooks.get(param.method)) {
            try {
                h.afterHookedMethod(param);
            } catch (Throwable t) {
                log(t);
            }
        }
        return param.result;
    }

    static class Hook {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, skipOnIndex = 0)
        static Object[] enter(@Advice.Origin Method m, @Advice.This(optional = true) Object self, @Advice.AllArguments Object[] args) {
            return XposedBridge.before(m, self, args);
        }

        @Advice.OnMethodExit
        static void exit(@Advice.Enter Object[] state, @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result) {
            result = XposedBridge.after(state, result);
        }
    }
}
