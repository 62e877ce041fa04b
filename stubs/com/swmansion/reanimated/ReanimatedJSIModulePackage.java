// Stand-in: Reanimated's JSI module package (nothing is installed into a JS runtime here).
package com.swmansion.reanimated;

import com.facebook.react.bridge.JSIModulePackage;

public class ReanimatedJSIModulePackage implements JSIModulePackage {
}
