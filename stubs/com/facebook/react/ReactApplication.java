// Stand-in: React Native's application interface (the host reaches the app's ReactNativeHost through it).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
