// Stand-in: Branch's React Native module; there is no deep-link service here, so the auto instance does nothing.
package io.branch.rnbranch;

import android.content.Context;

public class RNBranchModule {
    public static void getAutoInstance(Context context) {
    }
}
