// Stand-in: React Native's WritableMap.
package com.facebook.react.bridge;

public interface WritableMap {
    void putDouble(String key, double value);

    void putString(String key, String value);
}
