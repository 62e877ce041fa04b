// Stand-in: React Native's ReactInstanceManager. It runs no JavaScript: it creates the React context with the native
// modules of every package, tracks the host activity and hands activity results to the context's listeners.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import javax.annotation.Nullable;

public class ReactInstanceManager {
    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final @Nullable JSIModulePackage mJSIModulePackage;
    /**
     * Stored but never read in this stub: no bundle is loaded and developer support changes
     * nothing, unlike React Native, which loads the JS bundle from these.
     */
    private final String mJSBundle;
    private final String mJSMainModuleName;
    private final boolean mUseDeveloperSupport;
    private @Nullable ReactApplicationContext mCurrentReactContext;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages,
            @Nullable JSIModulePackage jsiModulePackage, String jsBundle, String jsMainModuleName,
            boolean useDeveloperSupport) {
        mApplicationContext = applicationContext;
        mPackages = packages;
        mJSIModulePackage = jsiModulePackage;
        mJSBundle = jsBundle;
        mJSMainModuleName = jsMainModuleName;
        mUseDeveloperSupport = useDeveloperSupport;
    }

    /** Creates the React context and its native modules once (synchronously in this stand-in). */
    public void createReactContextInBackground() {
        if (mCurrentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
        // Only the given packages supply modules here; React Native also registers its own core
        // modules in every context, so getNativeModule finds none of those in this stub.
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.addNativeModule(module);
            }
        }
        mCurrentReactContext = context;
    }

    public @Nullable ReactApplicationContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void onHostResume(Activity activity) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostPause(activity);
        }
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostDestroy(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
