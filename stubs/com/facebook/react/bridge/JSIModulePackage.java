// Stand-in: React Native's JSIModulePackage (modules installed into the JS runtime; none run here).
package com.facebook.react.bridge;

public interface JSIModulePackage {
}
