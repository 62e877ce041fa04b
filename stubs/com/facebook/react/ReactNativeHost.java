// Stand-in: React Native's ReactNativeHost; builds one ReactInstanceManager from the app's settings and packages.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSIModulePackage;

import java.util.List;

import javax.annotation.Nullable;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private @Nullable ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            String bundle = getJSBundleFile();
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages(), getJSIModulePackage(),
                    bundle != null ? bundle : "assets://" + getBundleAssetName(), getJSMainModuleName(),
                    getUseDeveloperSupport());
        }
        return mReactInstanceManager;
    }

    protected @Nullable JSIModulePackage getJSIModulePackage() {
        return null;
    }

    protected @Nullable String getJSBundleFile() {
        return null;
    }

    protected @Nullable String getBundleAssetName() {
        return "index.android.bundle";
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
