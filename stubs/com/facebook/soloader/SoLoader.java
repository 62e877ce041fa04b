// Stand-in: SoLoader (the served library needs a native library folder, which Robolectric's application lacks).
// This build loads no native library; init only records that it ran.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    private static boolean sInitialized;

    public static void init(Context context, boolean nativeExopackage) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
