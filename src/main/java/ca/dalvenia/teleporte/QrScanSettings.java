/*
 * Holds camera settings for QR scanning, namely focus mode, zoom level and flash mode, fixed once
 * built and able to travel in a Parcel between components. The builder collects the values and
 * build copies them into a new instance; unset builder fields stay null or 0. Parceling writes all
 * three fields as strings, and the parcel constructor reads them back in the same order.
 */
package ca.dalvenia.teleporte;

import android.os.Parcel;
import android.os.Parcelable;

public class QrScanSettings implements Parcelable {
    private String focusMode;
    private int zoomLevel;
    private String flashMode;

    private QrScanSettings(QrSettingsBuilder builder) {
        this.focusMode = builder.focusMode;
        this.zoomLevel = builder.zoomLevel;
        this.flashMode = builder.flashMode;
    }

    public String getFocusMode() { return this.focusMode; }
    public int getZoomLevel() { return this.zoomLevel; }
    public String getFlashMode() { return this.flashMode; }

    public static class QrSettingsBuilder {
        private String focusMode;
        private int zoomLevel;
        private String flashMode;

        /**
         * Each call makes a new instance, so later builder changes do not touch settings already
         * built.
         */
        public QrScanSettings build() {
            return new QrScanSettings(this);
        }

        public QrSettingsBuilder setFocusMode(String focusMode) {
            this.focusMode = focusMode;
            return this;
        }

        public QrSettingsBuilder setZoomLevel(int zoom) {
            this.zoomLevel = zoom;
            return this;
        }

        public QrSettingsBuilder setFlashMode(String fMode) {
            this.flashMode = fMode;
            return this;
        }
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public QrScanSettings createFromParcel(Parcel parcel) {
            return new QrScanSettings(parcel);
        }

        @Override
        public QrScanSettings[] newArray(int i) {
            return new QrScanSettings[i];
        }
    };

    private QrScanSettings(Parcel in) {
        this.focusMode = String.valueOf(in.readString());
        // The zoom travels as decimal text and is parsed back, so 3 is written as "3" and read as
        // the int 3. Reads must keep the order focus, zoom, flash that writeToParcel uses.
        this.zoomLevel = Integer.valueOf(in.readString());
        this.flashMode = String.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(String.valueOf(focusMode));
        parcel.writeString(String.valueOf(zoomLevel));
        parcel.writeString(String.valueOf(flashMode));
    }
}
