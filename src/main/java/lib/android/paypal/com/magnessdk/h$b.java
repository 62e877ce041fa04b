/*
 * Maps each root-check constant of enum c.k.b to a case number from 1 to 7. The table is filled
 * once when the class loads, so a switch can branch on the stored number instead of on the
 * ordinal.
 */
package lib.android.paypal.com.magnessdk;

public class h$b {
    /**
     * Indexed by ordinal; a slot that is never set stays 0 and matches none of the numbered cases.
     */
    public static final int[] $SwitchMap$lib$android$paypal$com$magnessdk$c$k$b = new int[c.k.b.values().length];

    static {
        // Each constant has its own try block. A constant missing at run time throws
        // NoSuchFieldError only for its own slot, and the later entries still load.
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$k$b[c.k.b.IS_TEST_KEYS_FOUND.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$k$b[c.k.b.IS_SU_FOUND.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$k$b[c.k.b.IS_SUPER_USER_APK_FOUND.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$k$b[c.k.b.DETECT_ROOT_MANAGEMENT_APPS.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$k$b[c.k.b.CHECK_FOR_BINARY_SU.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$k$b[c.k.b.CHECK_FOR_BINARY_BUSYBOX.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$k$b[c.k.b.CHECK_FOR_BINARY_MAGISK.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
