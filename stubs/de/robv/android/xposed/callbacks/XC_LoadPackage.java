// Stand-in for the Xposed framework's load-package callback: the host fills in the package and process.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    /**
     * This stub's param carries no classLoader, unlike Xposed's.
     */
    public static class LoadPackageParam {
        public String packageName;
        public String processName;
    }
}
