/*
 * Holds the service's tunable settings. These include foreground and background rates for key
 * refresh, log flushing, solicitation refresh and work-session flushing, plus a server time rate.
 * It also holds the gateway environment used to build the gateway URL, a remembered email, the
 * service UUID and three prompt flags. Being Parcelable, an instance can be passed between Android
 * components, so writeToParcel and the private Parcel constructor must handle the same fields in
 * the same order. Values start at the field initializers and change only through setters or by
 * unparcelling.
 */
package ca.dalvenia.teleporte.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class TeleporteConfigurations implements Parcelable {
    private boolean runInBackground = true;
    private int keyRefreshRateForeground = 10;
    /**
     * The background defaults are far larger than the foreground ones: 60 * 60 = 3600 here against
     * 10 above, and 60 * 2 = 120 for work-session flushing.
     */
    private int keyRefreshRateBackground = 60 * 60;
    private int logsFlushRateForeground = 60;
    private int logsFlushRateBackground = 60 * 60;
    private int solicitationsRefreshRateForeground = 60;
    private int solicitationsRefreshRateBackground = 60 * 60;
    private int workSessionsFlushRateForeground = 60;
    private int workSessionsFlushRateBackground = 60 * 2;
    private int serverTimeRate = 3;
    /**
     * Empty selects the default gateway host in getGatewayUrl, while a value starting with http is
     * used as a full base URL.
     */
    private String gatewayEnvironment = "";
    /**
     * Joined with gatewayEnvironment to form the host name; it has no setter and is not written to
     * the parcel, so every instance, unparcelled ones included, keeps this initial value.
     */
    private String gatewayPrefix = "tws-mob";
    private String previousEmail = "";
    private String serviceUuid = "";
    private boolean showWorkSessionStartPrompt = true;
    private boolean showWorkSessionEndPrompt = true;
    private boolean showWorkSessionsIntroDialog = true;

    public TeleporteConfigurations() {
    }

    /**
     * Public API
     */
    public String getServiceUuid() {
        return serviceUuid;
    }

    public void setServiceUuid(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public void setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    public int getKeyRefreshRateForeground() {
        return keyRefreshRateForeground;
    }

    public void setKeyRefreshRateForeground(int keyRefreshRate) {
        this.keyRefreshRateForeground = keyRefreshRate;
    }

    public int getKeyRefreshRateBackground() {
        return keyRefreshRateBackground;
    }

    public void setKeyRefreshRateBackground(int keyRefreshRate) {
        this.keyRefreshRateBackground = keyRefreshRate;
    }

    public int getLogsFlushRateForeground() {
        return logsFlushRateForeground;
    }

    public void setLogsFlushRateForeground(int logsFlushRate) {
        this.logsFlushRateForeground = logsFlushRate;
    }

    public int getLogsFlushRateBackground() {
        return logsFlushRateBackground;
    }

    public void setLogsFlushRateBackground(int logsFlushRate) {
        this.logsFlushRateBackground = logsFlushRate;
    }

    public int getSolicitationsRefreshRateForeground() {
        return solicitationsRefreshRateForeground;
    }

    public void setSolicitationsRefreshRateForeground(int solicitationsRefreshRate) {
        this.solicitationsRefreshRateForeground = solicitationsRefreshRate;
    }

    public int getSolicitationsRefreshRateBackground() {
        return solicitationsRefreshRateBackground;
    }

    public void setSolicitationsRefreshRateBackground(int solicitationsRefreshRate) {
        this.solicitationsRefreshRateBackground = solicitationsRefreshRate;
    }

    public int getWorkSessionsFlushRateBackground() {
        return workSessionsFlushRateBackground;
    }

    public int getWorkSessionsFlushRateForeground() {
        return workSessionsFlushRateForeground;
    }

    public void setWorkSessionsFlushRateForeground(int workSessionsFlushRate) {
        this.workSessionsFlushRateForeground = workSessionsFlushRate;
    }

    public void setWorkSessionsFlushRateBackground(int workSessionsFlushRate) {
        this.workSessionsFlushRateBackground = workSessionsFlushRate;
    }

    public String getGatewayEnvironment() {
        return gatewayEnvironment;
    }

    public void setGatewayEnvironment(String gatewayEnvironment) {
        this.gatewayEnvironment = gatewayEnvironment;
    }

    public void setPreviousEmail(String email) {
        previousEmail = email;
    }

    public String getPreviousEmail() {
        return previousEmail;
    }

    public boolean getshowWorkSessionStartPrompt() {
        return showWorkSessionStartPrompt;
    }

    public void setshowWorkSessionStartPrompt(boolean showPrompt) {
        showWorkSessionStartPrompt = showPrompt;
    }

    public boolean getshowWorkSessionEndPrompt() {
        return showWorkSessionEndPrompt;
    }

    public void setshowWorkSessionEndPrompt(boolean showPrompt) {
        showWorkSessionEndPrompt = showPrompt;
    }

    public int getServerTimeRate() {
        return serverTimeRate;
    }


    public boolean getShouldShowWorkSessionsIntroDialog() {
        return showWorkSessionsIntroDialog;
    }

    public void setShouldShowWorkSessionsIntroDialog(boolean showDialog) {
        showWorkSessionsIntroDialog = showDialog;
    }

    public String getGatewayUrl() {
        String gatewayURL = "";
        if (gatewayEnvironment.startsWith("http")) return gatewayEnvironment + "/v3";
        // An environment equal to the prefix, in any case, is treated like empty so the host does
        // not become tws-mob-tws-mob.
        if(!gatewayEnvironment.isEmpty() && !gatewayEnvironment.equalsIgnoreCase("tws-mob")) {
            gatewayURL= String.format(Locale.US, "%s.gateway.example", gatewayPrefix + "-" + gatewayEnvironment);
        } else {
            gatewayURL = String.format(Locale.US, "%s.gateway.example", gatewayPrefix);
        }
        return String.format(Locale.US, "%s://%s/%s", "https", gatewayURL, "v3");
    }

    /**
     * Parcelable implementation
     */

    private TeleporteConfigurations(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them, because a Parcel carries no
        // field names and a mismatch would shift every later value into the wrong field.
        runInBackground = in.readByte() != 0;
        keyRefreshRateForeground = in.readInt();
        keyRefreshRateBackground = in.readInt();
        logsFlushRateForeground = in.readInt();
        logsFlushRateBackground = in.readInt();
        solicitationsRefreshRateForeground = in.readInt();
        solicitationsRefreshRateBackground = in.readInt();
        workSessionsFlushRateForeground = in.readInt();
        workSessionsFlushRateBackground = in.readInt();
        gatewayEnvironment = in.readString();
        previousEmail = in.readString();
        // These flags were written as ints, not as a byte like runInBackground, so they must be
        // read with readInt; only 1 counts as true.
        showWorkSessionStartPrompt = in.readInt() == 1;
        showWorkSessionEndPrompt = in.readInt() == 1;
        serverTimeRate = in.readInt();
        showWorkSessionsIntroDialog = in.readInt() == 1;
        serviceUuid = in.readString();
    }

    /**
     * Writes fields in the order the Parcel constructor reads them, so a new field must be added
     * at the same position in both; gatewayPrefix is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (runInBackground ? 1 : 0));
        dest.writeInt(keyRefreshRateForeground);
        dest.writeInt(keyRefreshRateBackground);
        dest.writeInt(logsFlushRateForeground);
        dest.writeInt(logsFlushRateBackground);
        dest.writeInt(solicitationsRefreshRateForeground);
        dest.writeInt(solicitationsRefreshRateBackground);
        dest.writeInt(workSessionsFlushRateForeground);
        dest.writeInt(workSessionsFlushRateBackground);
        dest.writeString(gatewayEnvironment);
        dest.writeString(previousEmail);
        dest.writeInt(showWorkSessionStartPrompt ? 1 : 0);
        dest.writeInt(showWorkSessionEndPrompt ? 1 : 0);
        dest.writeInt(serverTimeRate);
        dest.writeInt(showWorkSessionsIntroDialog ? 1 : 0);
        dest.writeString(serviceUuid);
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Factory Android uses to rebuild instances from a Parcel, delegating to the private
     * constructor; newArray only allocates an array of nulls.
     */
    public static final Creator<TeleporteConfigurations> CREATOR = new Creator<TeleporteConfigurations>() {
        @Override
        public TeleporteConfigurations createFromParcel(Parcel in) {
            return new TeleporteConfigurations(in);
        }

        @Override
        public TeleporteConfigurations[] newArray(int size) {
            return new TeleporteConfigurations[size];
        }
    };
}
