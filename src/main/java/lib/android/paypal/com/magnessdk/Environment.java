package lib.android.paypal.com.magnessdk;

public enum Environment {
    LIVE,
    SANDBOX,
    STAGE
}
