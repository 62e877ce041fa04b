package com.talrafen.gozerotouch;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * Name of the main component registered from JavaScript, used to schedule rendering of the
     * component.
     */
    @Override
    protected String getMainComponentName() {
        return "main";
    }
}
