package com.tornelia.icedroidplus.core.domain;

import org.joda.time.DateTime;

/**
 * The guest of the current session (from the server) and what the guest entered to authenticate.
 */
public class GuestUserInfo {
    /**
     * The one shared instance, created at class load. Its fields are public and are read and
     * written directly, with no locking.
     */
    private static final GuestUserInfo INSTANCE = new GuestUserInfo();

    /**
     * These come from the server's session. clearCachedData leaves them as they are.
     */
    public String guestUserId;
    public String guestName;
    public String roomNo;
    public DateTime checkOutDate;
    public boolean premiumAllowed;

    public String mAuthFullName;
    public String mAuthLastName;
    public String mAuthRoomNumber;
    public DateTime mAuthArrivalDate;

    public static GuestUserInfo getInstance() {
        return INSTANCE;
    }

    public boolean isPremiumAllowed() {
        return premiumAllowed;
    }

    /**
     * Forgets what the guest entered to authenticate.
     */
    public void clearCachedData() {
        // Only the entered values are cleared; the session fields above stay set.
        mAuthFullName = null;
        mAuthLastName = null;
        mAuthRoomNumber = null;
        mAuthArrivalDate = null;
    }
}
