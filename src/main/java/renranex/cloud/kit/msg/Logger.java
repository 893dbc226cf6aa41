/*
 * Tag-prefixed Android logging wrapper: info and debug write at info level only after
 * setDebug(true), while error always writes.
 */
package renranex.cloud.kit.msg;

import android.util.Log;

public class Logger {
    /**
     * The constructor appends its argument, so new Logger("MessagerService") logs under
     * "kpckit.MessagerService".
     */
    private String TAG = "kpckit.";
    private boolean isDebug = false;

    public Logger(String tag) {
        this.TAG += tag;
    }

    public void setDebug(boolean debugEnable) {
        isDebug = debugEnable;
    }

    public void info(String msg) {
        if (isDebug) {
            Log.i(TAG, msg);
        }
    }

    public void debug(String msg) {
        if (isDebug) {
            Log.i(TAG, msg);
        }
    }

    public void error(String msg) {
        Log.e(TAG, msg);
    }
}
