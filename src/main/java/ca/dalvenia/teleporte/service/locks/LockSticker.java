/*
 * Parses a sticker's QR text into a hardware id, an optional password and a format version, and
 * carries the result across Android components as a Parcelable. QrBuilder holds the raw text and
 * fills its package-private fields while matching. The private constructor copies those fields, so
 * a LockSticker only comes from build() or from a Parcel. Legacy (V0) text yields only a hardware
 * id with version 0; V1 text also yields a password and version 1, which the isValid checks then
 * test.
 */
package ca.dalvenia.teleporte.service.locks;

import android.os.Parcel;
import android.os.Parcelable;

import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.Locale;
import java.util.regex.Matcher;

public class LockSticker implements Parcelable {
    private long hardwareId;
    private String password;
    private int version;

    public static final Creator CREATOR = new Creator() {
        @Override
        public LockSticker createFromParcel(Parcel in) {
            return new LockSticker(in);
        }

        @Override
        public LockSticker[] newArray(int size) {
            return new LockSticker[size];
        }
    };

    private LockSticker(QrBuilder builder) {
        this.hardwareId = builder.hardwareId;
        this.password = builder.password;
        this.version = builder.version;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; numbers travel as decimal
     * strings, so "42" becomes hardwareId 42.
     */
    private LockSticker(Parcel in) {
        this.hardwareId = Long.valueOf(in.readString());
        this.password = in.readString();
        this.version = Integer.valueOf(in.readString());
    }

    public long getHardwareId() {
        return this.hardwareId;
    }

    public String getPassword() {
        return this.password;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * For example, a legacy sticker with id 42 gives "[version=0][hardware_id=42][password=null]".
     */
    public String toDebugString() {
        return String.format(Locale.US,
            "[version=%d][hardware_id=%d][password=%s]",
            this.version,
            this.hardwareId,
            this.password == null ? "null" : this.password
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(String.valueOf(this.hardwareId));
        dest.writeString(this.password);
        dest.writeString(String.valueOf(this.version));
    }

    /**
     * A V1 sticker needs a nonzero id, a nonzero version and a password of exactly 96 characters;
     * a legacy sticker from QrBuilder always fails here because its version stays 0.
     */
    public boolean isValidV1Sticker() {
        if (this.hardwareId == 0 || this.version == 0 || this.password == null || this.password.length() != 96) {
            return false;
        }
        return true;
    }

    /**
     * Only the hardware id is checked, so V1 stickers pass too.
     */
    public boolean isValidLegacySticker() {
        if (hardwareId == 0)
            return false;
        return true;
    }

    public static class QrBuilder {
        long hardwareId;
        int version;
        String password;
        private String qrData;

        public QrBuilder(String qrData) {
            hardwareId = 0;
            version = 0;
            password = null;
            this.qrData = qrData;
        }

        /**
         * Returns null for null or empty text, for text neither pattern finds, or for a hardware
         * id that Long.parseLong rejects (non-digits or beyond the long range).
         */
        public LockSticker build() {
            if (qrData == null || qrData.isEmpty()) {
                Logger.error(this, "No qrData provided. Cannot build a LockSticker");
                return null;
            }

            Matcher versionZeroMatcher = Utilities.STICKER_URL_PATTERN_V0.matcher(qrData);
            Matcher versionOneMatcher = Utilities.STICKER_URL_PATTERN_V1.matcher(qrData);

            try {
                // V0 is tried first, so text matching both patterns is treated as legacy and V1
                // parsing never runs.
                if (versionZeroMatcher.find()) {
                    Logger.info(this, "Dealing with legacy qr codes");
    
                    hardwareId = Long.parseLong(versionZeroMatcher.group(1));
                } else if (versionOneMatcher.find()) {
                    Logger.info(this, "Dealing with qr code V1");
                    password = versionOneMatcher.group(1);
                    // The password is assigned before the id is parsed, but a parse failure makes
                    // build return null, so this partial state never reaches a LockSticker.
                    hardwareId = Long.parseLong(versionOneMatcher.group(2));
                    version = 1;
                } else {
                    Logger.error(this, "Cannot parse qrData=%s", qrData);
                    return null;
                }
            } catch (NumberFormatException e) {
                Logger.error(this, "Failed to build a qr sticker with qrData of %s", qrData);
                return null;
            }

            return new LockSticker(this);
        }
    }
}
