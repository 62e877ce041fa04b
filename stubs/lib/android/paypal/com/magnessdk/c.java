/*
 * Stand-in: the risk library's enums that its switch-map tables in src/main/java/lib index (only the constants they name,
 * in the order the tables imply); the library itself is not part of this build.
 */
package lib.android.paypal.com.magnessdk;

/**
 * The constant tables the switch maps of this package index by ordinal.
 */
public class c {
    public static class h {
        public enum b {
            GET,
            POST
        }

        public enum c_2 {
            GET_REQUEST_STARTED,
            GET_REQUEST_SUCCEEDED,
            GET_REQUEST_ERROR,
            POST_REQUEST_STARTED,
            POST_REQUEST_SUCCEEDED,
            POST_REQUEST_ERROR
        }

        public enum d {
            RAMP_CONFIG_URL,
            REMOTE_CONFIG_URL,
            DEVICE_INFO_URL,
            SANDBOX_DEVICE_INFO_URL,
            PRODUCTION_JSON_URL,
            STAGE_PROD_JSON_URL,
            AUDIT_JSON_URL,
            STAGE_AUDIT_JSON_URL
        }
    }

    public static class k {
        public enum b {
            IS_TEST_KEYS_FOUND,
            IS_SU_FOUND,
            IS_SUPER_USER_APK_FOUND,
            DETECT_ROOT_MANAGEMENT_APPS,
            CHECK_FOR_BINARY_SU,
            CHECK_FOR_BINARY_BUSYBOX,
            CHECK_FOR_BINARY_MAGISK
        }
    }
}
