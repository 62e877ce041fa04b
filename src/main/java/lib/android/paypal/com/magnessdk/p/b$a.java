/*
 * Maps six URL constants of enum c.h.d to case numbers when the class loads. Device info and
 * sandbox device info take 1 and 2, and the production, stage, audit and stage-audit JSON URLs
 * take 3 to 6.
 */
package lib.android.paypal.com.magnessdk.p;

import lib.android.paypal.com.magnessdk.c;

public class b$a {
    /**
     * This table is separate from the one in a$a over the same enum. Here RAMP_CONFIG_URL and
     * REMOTE_CONFIG_URL stay 0, so a given ordinal can carry different case numbers in each table.
     */
    public static final int[] $SwitchMap$lib$android$paypal$com$magnessdk$c$h$d = new int[c.h.d.values().length];

    static {
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$d[c.h.d.DEVICE_INFO_URL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$d[c.h.d.SANDBOX_DEVICE_INFO_URL.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$d[c.h.d.PRODUCTION_JSON_URL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$d[c.h.d.STAGE_PROD_JSON_URL.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$d[c.h.d.AUDIT_JSON_URL.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$d[c.h.d.STAGE_AUDIT_JSON_URL.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
