/*
 * Hosts the React Native runtime for the app and publishes the application context through a
 * static getter. The ReactNativeHost builds its package list from the autolinked packages plus
 * ZettleManagerPackage and a unimodules registry adapter, and it takes the JS bundle location from
 * the Expo updates controller. onCreate fixes the order: it sets up Branch, stores the static
 * context, initializes SoLoader, then UpdatesController, and finally asks for the
 * ReactInstanceManager. getAppContext returns null until onCreate has run, and ZettleManager reads
 * that context for every main-thread post it makes.
 */
package com.talrafen.gozerotouch;

import android.app.Application;
import android.content.Context;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.soloader.SoLoader;
import com.talrafen.gozerotouch.generated.BasePackageList;
import com.swmansion.reanimated.ReanimatedJSIModulePackage;

import expo.modules.updates.UpdatesController;

import io.branch.rnbranch.RNBranchModule;

import java.util.List;

import javax.annotation.Nullable;

import org.unimodules.adapters.react.ModuleRegistryAdapter;
import org.unimodules.adapters.react.ReactModuleRegistryProvider;

public class MainApplication extends Application implements ReactApplication {
    private static Context context;
    /**
     * Built once from BasePackageList; the same provider instance is handed to the
     * ModuleRegistryAdapter in getPackages.
     */
    private final ReactModuleRegistryProvider mModuleRegistryProvider = new ReactModuleRegistryProvider(new BasePackageList().getPackageList());

    private final ReactNativeHost mReactNativeHost =
            new ReactNativeHost(this) {
                @Override
                protected List<ReactPackage> getPackages() {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    // Packages that cannot be autolinked yet can be added manually here, for example:
                    packages.add(new ZettleManagerPackage());
                    // Exposes the unimodules registered in mModuleRegistryProvider to the React
                    // bridge next to the regular packages.
                    packages.add(new ModuleRegistryAdapter(mModuleRegistryProvider));
                    return packages;
                }

                @Override
                protected JSIModulePackage getJSIModulePackage() {
                    return new ReanimatedJSIModulePackage();
                }

                @Override
                @Nullable
                protected String getJSBundleFile() {
                    // The instance manager reads this path when it is created, so
                    // UpdatesController.initialize in onCreate has to run before
                    // getReactInstanceManager() is first called.
                    return UpdatesController.getInstance().getLaunchAssetFile();
                }

                @Override
                @Nullable
                protected String getBundleAssetName() {
                    // Used as the bundled asset name when the host loads from packaged assets
                    // instead of the file path above.
                    return UpdatesController.getInstance().getBundleAssetName();
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }

                @Override
                public boolean getUseDeveloperSupport() {
                    // Follows BuildConfig.DEBUG, which is false for this release build, so
                    // developer support stays off.
                    return BuildConfig.DEBUG;
                }
            };

    /**
     * Returns null if called before onCreate stores the context.
     */
    public static Context getAppContext() {
        return MainApplication.context;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up the Branch auto instance
        RNBranchModule.getAutoInstance(this);

        // Kept in a static field so native modules such as ZettleManager can reach a Context
        // without holding one of their own.
        MainApplication.context = getApplicationContext();
        // SoLoader must be ready before React Native loads its native libraries.
        SoLoader.init(this, /* native exopackage */ false);
        UpdatesController.initialize(this);
        // The Flipper hook is empty, but evaluating getReactInstanceManager() as its argument
        // creates the instance manager here, after the updates controller is ready.
        initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    }

    /**
     * Flipper hook; nothing is loaded in this build.
     */
    private static void initializeFlipper(
            Context context, ReactInstanceManager reactInstanceManager) {

    }
}
