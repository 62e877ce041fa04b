// Stand-in: React Native's PromiseImpl. Settles once and keeps what JS receives: the resolved value, or the error's
// code and message.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public class PromiseImpl implements Promise {
    private boolean mSettled;
    private @Nullable Object mValue;
    private @Nullable String mCode;
    private @Nullable String mMessage;

    @Override
    public void resolve(Object value) {
        if (!mSettled) {
            mSettled = true;
            mValue = value instanceof WritableNativeMap ? ((WritableNativeMap) value).toHashMap() : value;
        }
    }

    @Override
    public void reject(String code, String message) {
        if (!mSettled) {
            mSettled = true;
            mCode = code;
            mMessage = message;
        }
    }

    @Override
    public void reject(String code, Throwable throwable) {
        // Keeps only the throwable's message, whereas React Native also passes the native stack on
        // to JS.
        reject(code, throwable.getMessage());
    }

    public @Nullable Object getValue() {
        return mValue;
    }

    public @Nullable String getCode() {
        return mCode;
    }

    public @Nullable String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        if (!mSettled) {
            return "pending";
        }
        return mCode == null ? "resolved " + mValue : "rejected {code: " + mCode + ", message: " + mMessage + "}";
    }
}
