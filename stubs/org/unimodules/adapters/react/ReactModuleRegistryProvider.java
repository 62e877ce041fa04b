// Stand-in: the unimodules module registry provider; holds the unimodule packages.
package org.unimodules.adapters.react;

import org.unimodules.core.interfaces.Package;

import java.util.List;

public class ReactModuleRegistryProvider {
    private final List<Package> mPackages;

    public ReactModuleRegistryProvider(List<Package> packages) {
        mPackages = packages;
    }
}
