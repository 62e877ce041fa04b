// Stand-in: SoLoader (the served library needs a native library folder, which Robolectric's application lacks).
// This build has no native library to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
