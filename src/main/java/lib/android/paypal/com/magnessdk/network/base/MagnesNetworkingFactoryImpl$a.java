/*
 * Maps the two request methods of enum c.h.b, GET and POST, to case numbers 1 and 2 when the class
 * loads. Any other constant of that enum keeps slot 0 and matches neither case.
 */
package lib.android.paypal.com.magnessdk.network.base;

import lib.android.paypal.com.magnessdk.c;

public class MagnesNetworkingFactoryImpl$a {
    public static final int[] $SwitchMap$lib$android$paypal$com$magnessdk$c$h$b = new int[c.h.b.values().length];

    static {
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$b[c.h.b.GET.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lib$android$paypal$com$magnessdk$c$h$b[c.h.b.POST.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
