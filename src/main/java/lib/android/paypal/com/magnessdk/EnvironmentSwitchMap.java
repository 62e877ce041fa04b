/*
 * Builds a fixed lookup from each Environment constant to a small number, STAGE to 1 and SANDBOX
 * to 2, so callers can branch on an environment.
 */
package lib.android.paypal.com.magnessdk;

public class EnvironmentSwitchMap {
    public static final int[] $SwitchMap$lib$android$paypal$com$magnessdk$Environment;

    // Maps Environment ordinals to switch case labels
    static {
        // Sized to the number of Environment constants, so every constant not set below keeps the
        // default 0.
        $SwitchMap$lib$android$paypal$com$magnessdk$Environment = new int[Environment.values().length];
        // If the constant is absent when this runs, the NoSuchFieldError is swallowed and only
        // that entry stays 0, so class setup still completes.
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$Environment[Environment.STAGE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$Environment[Environment.SANDBOX.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
