package com.teltarel.rxpharmacy.request;

/**
 * Container for a token that has some expiration date
 */
public class ExpiringToken {

    private String token;
    private long expiresAt;
    private long refreshAt;

    private ExpiringToken() {}

    /**
     * Sets both times to now plus the lifetime, for example 3600 s gives now + 3,600,000 ms. The
     * token string stays null.
     */
    public static ExpiringToken create(int tokenLifetimeSeconds) {
        ExpiringToken expiringToken = new ExpiringToken();

        //Both times are computed locally from the lifetime
        long timestamp = System.currentTimeMillis() + (tokenLifetimeSeconds * 1000L);
        expiringToken.token = null;
        expiringToken.expiresAt = timestamp;
        expiringToken.refreshAt = timestamp;
        return expiringToken;
    }

    /**
     * @return Actual token string
     */
    public String getToken() {
        return token;
    }

    /**
     * @return The client side time at which this token is invalid
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    /**
     * @return The client side time at which this token should be refreshed
     */
    public long getRefreshAt() {
        return refreshAt;
    }
}
