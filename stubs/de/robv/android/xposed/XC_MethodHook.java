// Stand-in for the Xposed framework's method hook: XposedBridge calls it around the hooked method.
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /**
     * This stub's param has no throwable, so a hook cannot make the method throw, as Xposed's
     * setThrowable can.
     */
    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        Object result;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** Before the method, this skips it and makes its result this value. */
        public void setResult(Object result) {
            this.result = result;
            returnEarly = true;
        }
    }

    public class Unhook {
        private final Member method;

        Unhook(Member method) {
            this.method = method;
        }

        public Member getHookedMethod() {
            return method;
        }

        public void unhook() {
            XposedBridge.unhook(method, XC_MethodHook.this);
        }
    }
}
