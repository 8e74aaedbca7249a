/*
 * Carries account and sign-up fields between Android components as a Parcelable whose fields are
 * all final. Instances come either from Builder, where every field starts as an empty string, or
 * from a Parcel through CREATOR. Parcels carry no field names, so writeToParcel and the private
 * Parcel constructor must handle the eight strings in the same order.
 */
package ca.dalvenia.teleporte.service;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountIntentData implements Parcelable {
    public final String email;
    public final String fName;
    public final String lName;
    public final String token;
    public final String server;
    public final String password;
    public final String passwordConfirmation;
    public final String phoneNumber;

    @Override
    public int describeContents() {
        // Zero declares that no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order the Parcel constructor depends on; reordering or
        // inserting a field in one place only would shift every later value into the wrong field.
        dest.writeString(email);
        dest.writeString(fName);
        dest.writeString(lName);
        dest.writeString(token);
        dest.writeString(server);
        dest.writeString(password);
        dest.writeString(passwordConfirmation);
        dest.writeString(phoneNumber);
    }

    /**
     * Android finds this public static field named CREATOR by reflection when it unparcels the
     * object; newArray serves typed array unparceling.
     */
    public static final Parcelable.Creator<AccountIntentData> CREATOR = new Parcelable.Creator<AccountIntentData>() {
        public AccountIntentData createFromParcel(Parcel in) {
            return new AccountIntentData(in);
        }

        public AccountIntentData[] newArray(int size) {
            return new AccountIntentData[size];
        }
    };

    /**
     * Reads the strings in exactly the order writeToParcel wrote them; a null written for a field
     * comes back as null.
     */
    private AccountIntentData(Parcel in) {
        email = in.readString();
        fName = in.readString();
        lName = in.readString();
        token = in.readString();
        server = in.readString();
        password = in.readString();
        passwordConfirmation = in.readString();
        phoneNumber = in.readString();
    }

    public AccountIntentData(Builder build) {
        email = build.email;
        fName = build.fName;
        lName = build.lName;
        token = build.token;
        server = build.server;
        password = build.password;
        passwordConfirmation = build.passwordConfirmation;
        phoneNumber = build.phoneNumber;
    }

    /**
     * Unset fields stay empty strings, but a setter given null stores null as is.
     */
    public static class Builder {
        String email = "";
        String fName = "";
        String lName = "";
        String token = "";
        String server = "";
        String password = "";
        String passwordConfirmation = "";
        String phoneNumber = "";

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setFName(String fName) {
            this.fName = fName;
            return this;
        }

        public Builder setLName(String lName) {
            this.lName = lName;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setServer(String server) {
            this.server = server;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setPasswordConfirmation(String passwordConfirmation) {
            this.passwordConfirmation = passwordConfirmation;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several objects.
         */
        public AccountIntentData build() {
            return new AccountIntentData(this);
        }
    }
}
