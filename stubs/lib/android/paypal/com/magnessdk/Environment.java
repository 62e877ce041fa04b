/*
 * Stand-in: the risk library's enums that its switch-map tables in src/main/java/lib index (only the constants they name,
 * in the order the tables imply); the library itself is not part of this build.
 */
package lib.android.paypal.com.magnessdk;

public enum Environment {
    LIVE,
    SANDBOX,
    STAGE
}
