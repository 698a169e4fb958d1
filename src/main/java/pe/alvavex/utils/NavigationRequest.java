/*
 * Holds nine distinct int constants, 100 through 108, one per navigation request. Because the
 * values differ, a receiver can tell the requests apart by value.
 */
package pe.alvavex.utils;

public final class NavigationRequest {

    public static final int REQUEST_LOGIN = 100;
    public static final int REQUEST_PROFILE_CREATED = 101;
    public static final int REQUEST_PROFILE_UPDATED = 102;
    public static final int REQUEST_RESET_PASSWORD = 103;
    public static final int REQUEST_COUPON_ADD = 104;
    public static final int REQUEST_COUPON_DETAIL = 105;
    public static final int REQUEST_TYPE_PAYMENT = 106;
    public static final int REQUEST_PLAY_STORE = 107;
    public static final int REQUEST_GENERIC_MESSAGE = 108;
}
