/*
 * Maps two config-URL constants of enum c.h.d, RAMP_CONFIG_URL and REMOTE_CONFIG_URL, to case
 * numbers 1 and 2 when the class loads. Every other constant of that enum stays 0 in this table.
 */
package lib.android.paypal.com.magnessdk.p;

import lib.android.paypal.com.magnessdk.c;

public class a$a {
    public static final int[] $SwitchMap$lib$android$paypal$com$magnessdk$c$h$d = new int[c.h.d.values().length];

    static {
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$d[c.h.d.RAMP_CONFIG_URL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$d[c.h.d.REMOTE_CONFIG_URL.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
