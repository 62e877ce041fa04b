// Stand-in: the PackageList that React Native's autolinking generates; no autolinked package exists in this build.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    private final ReactNativeHost reactNativeHost;

    public PackageList(ReactNativeHost reactNativeHost) {
        this.reactNativeHost = reactNativeHost;
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
