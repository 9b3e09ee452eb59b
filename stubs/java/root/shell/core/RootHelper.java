/*
 * Stand-in (stubs/) for the root shell library, which is not served: a device without root. No root
 * shell is found, and a root install fails with Result.NO_ROOT (a failure code above 100, which the
 * installer counts as a failed root install).
 */
package root.shell.core;

import com.chrisplus.rootmanager.container.Result;

public final class RootHelper {

    private static final RootHelper INSTANCE = new RootHelper();

    private RootHelper() {
    }

    public static RootHelper getInstance() {
        return INSTANCE;
    }

    public boolean hasRooted() {
        return false;
    }

    /** @param installLocation "in", "ex" or "" */
    public Result installPackage(String apkPath, String installLocation) {
        return new Result(Result.NO_ROOT);
    }
}
