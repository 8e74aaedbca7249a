/*
 * Immutable, parcelable bundle of the values entered to activate an account, assembled through the
 * nested Builder and checked with isValid. The public final fields come either from a Builder,
 * where every field defaults to an empty string, or from a Parcel that is written and read back in
 * one fixed order.
 */
package ca.dalvenia.teleporte.service;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountActivationData implements Parcelable {
    ////////////////////// Instance Fields //////////////////////

    public final String email;
    public final String token;
    public final String server;
    public final String password;
    public final String passwordConfirmation;
    public final String phoneNumber;

    ///////////////////////////// Builder /////////////////////////////

    public static class Builder {
        /**
         * Empty-string defaults mean a built instance has no null fields unless a setter was given
         * null.
         */
        String email = "";
        String token = "";
        String server = "";
        String password = "";
        String passwordConfirmation = "";
        String phoneNumber = "";

        public Builder setEmail(String email) {
            this.email = email;
            return (this);
        }

        public Builder setToken(String token) {
            this.token = token;
            return (this);
        }

        public Builder setServer(String server) {
            this.server = server;
            return (this);
        }

        public Builder setPassword(String password) {
            this.password = password;
            return (this);
        }

        public Builder setPasswordConfirmation(String passwordConfirmation) {
            this.passwordConfirmation = passwordConfirmation;
            return (this);
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return (this);
        }

        public AccountActivationData build() {
            // Copies the builder's current values, so the builder can be reused for further
            // instances.
            return (new AccountActivationData(this));
        }
    }

    /////////////////////// Parcelable Implementation /////////////////////////

    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the parcel constructor exactly; swapping one
        // side silently moves values into the wrong fields.
        dest.writeString(this.email);
        dest.writeString(this.token);
        dest.writeString(this.server);
        dest.writeString(this.password);
        dest.writeString(this.passwordConfirmation);
        dest.writeString(this.phoneNumber);
    }

    /**
     * Required by Parcelable so instances can be recreated from a Parcel and arrays of them sized.
     */
    public static final Creator<AccountActivationData> CREATOR = new Creator<AccountActivationData>() {
        public AccountActivationData createFromParcel(Parcel parcel) {
            return new AccountActivationData(parcel);
        }

        public AccountActivationData[] newArray(int size) {
            return new AccountActivationData[size];
        }
    };

    ///////////////////////////// Instance Methods /////////////////////////////

    public boolean isValid() {
        // Instances read from a Parcel can hold nulls, so nulls are ruled out before the emptiness
        // checks call methods on them.
        if (this.email == null || this.server == null || this.password == null || this.passwordConfirmation == null || this.phoneNumber == null) {
            return (false);
        }

        // Token is the one field not checked. For example, password abc with confirmation abd
        // fails, while every other field filled with matching passwords and an empty token passes.
        if (this.email.isEmpty() || this.server.isEmpty() || this.password.isEmpty() ||
                this.passwordConfirmation.isEmpty() || !this.password.equals(this.passwordConfirmation) ||
                this.phoneNumber.isEmpty()) {
            return (false);
        }

        return (true);
    }

    ///////////////////////////// Private Constructor /////////////////////////////

    private AccountActivationData(Parcel parcel) {
        this.email = parcel.readString();
        this.token = parcel.readString();
        this.server = parcel.readString();
        this.password = parcel.readString();
        this.passwordConfirmation = parcel.readString();
        this.phoneNumber = parcel.readString();
    }

    ///////////////////////////// Constructors /////////////////////////////

    public AccountActivationData(Builder builder) {
        this.email = builder.email;
        this.token = builder.token;
        this.server = builder.server;
        this.password = builder.password;
        this.passwordConfirmation = builder.passwordConfirmation;
        this.phoneNumber = builder.phoneNumber;
    }
}
