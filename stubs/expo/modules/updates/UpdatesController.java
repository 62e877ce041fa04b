// Stand-in: expo-updates' UpdatesController. No update is ever downloaded here, so the app launches the bundle
// embedded in its assets.
package expo.modules.updates;

import android.content.Context;

import javax.annotation.Nullable;

public class UpdatesController {
    private static @Nullable UpdatesController sInstance;
    private final Context mContext;

    private UpdatesController(Context context) {
        mContext = context;
    }

    public static UpdatesController getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("UpdatesController.getInstance() was called before initialize()");
        }
        return sInstance;
    }

    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new UpdatesController(context.getApplicationContext());
        }
    }

    /** Path of a downloaded update's bundle; null while none is downloaded. */
    public @Nullable String getLaunchAssetFile() {
        return null;
    }

    public String getBundleAssetName() {
        return "app.bundle";
    }
}
