/*
 * Maps the six request-progress constants of enum c.h.c_2 to case numbers, filled once when the
 * class loads. GET started, succeeded and error take 1 to 3, and the matching POST states take 4
 * to 6.
 */
package lib.android.paypal.com.magnessdk.network.base;

import lib.android.paypal.com.magnessdk.c;

public class e$a {
    public static final int[] $SwitchMap$lib$android$paypal$com$magnessdk$c$h$c_2 = new int[c.h.c_2.values().length];

    static {
        // A missing constant raises NoSuchFieldError, which is swallowed. Only that constant's
        // slot stays 0, and the remaining entries are still set.
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$c_2[c.h.c_2.GET_REQUEST_STARTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$c_2[c.h.c_2.GET_REQUEST_SUCCEEDED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$c_2[c.h.c_2.GET_REQUEST_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$c_2[c.h.c_2.POST_REQUEST_STARTED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$c_2[c.h.c_2.POST_REQUEST_SUCCEEDED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$c_2[c.h.c_2.POST_REQUEST_ERROR.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
