// Stand-in: React Native's WritableNativeMap; holds its values as JS will see them.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class WritableNativeMap implements WritableMap {
    private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    @Override
    public void putDouble(String key, double value) {
        mValues.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public HashMap<String, Object> toHashMap() {
        return new LinkedHashMap<>(mValues);
    }
}
