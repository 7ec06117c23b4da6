// Stands in for Connect SDK's com.connectsdk.core.Util (only runOnUI).
package com.connectsdk.core;

import android.os.Handler;
import android.os.Looper;

public class Util {
    /** Posts the runnable to the main thread. */
    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
