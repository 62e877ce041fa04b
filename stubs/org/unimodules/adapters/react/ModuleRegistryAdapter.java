// Stand-in: the unimodules adapter package; the unimodule packages export no React native module here.
package org.unimodules.adapters.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ModuleRegistryAdapter implements ReactPackage {
    private final ReactModuleRegistryProvider mModuleRegistryProvider;

    public ModuleRegistryAdapter(ReactModuleRegistryProvider moduleRegistryProvider) {
        mModuleRegistryProvider = moduleRegistryProvider;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Always empty, and the provider's packages go unused; the unimodules adapter instead
        // builds native modules from them.
        return new ArrayList<>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
