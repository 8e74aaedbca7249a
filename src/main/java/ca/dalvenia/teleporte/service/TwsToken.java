/*
 * Holds the session token string, its client id and its expiry as a UTC string, plus the local
 * time it was last stored. isExpired parses the expiry on every call, so login checks always
 * compare against the current clock.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class TwsToken {
    private String twsTokenData = "";
    private String twsTokenExpiresAt = "";
    private String twsTokenClientId = "";
    private Date localUpdateDateTime = null;

    public String getTwsTokenData() { return twsTokenData; }

    public String getTwsTokenClientId() { return twsTokenClientId; }

    public void setLocalUpdateDateTime(Date localUpdateDateTime) {
        this.localUpdateDateTime = localUpdateDateTime;
    }

    public boolean isExpired() {
        try {
            Date twsTokenExpirationDate = Utilities.dateFromUtcString(twsTokenExpiresAt);
            Date currentDate = new Date();

            // Strict less-than: a token whose expiry equals the current millisecond still counts
            // as valid.
            return twsTokenExpirationDate.getTime() < currentDate.getTime();
        } catch (ParseException e) {
            // On a parse failure the error is logged and the token is treated as not expired.
            Logger.error(this, "Failed to parse token expiration date: %s", e.getMessage());
        }

        return false;
    }

    public String toDebugString() {
        String lastUpdatedAt = localUpdateDateTime == null ? "null" : localUpdateDateTime.toString();
        return String.format(Locale.US, "[client_id=%s][expires_at=%s][last_updated=%s]",
                twsTokenClientId, twsTokenExpiresAt, lastUpdatedAt);
    }
}
