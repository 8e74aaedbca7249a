package ca.dalvenia.teleporte.service;

/**
 * Internal representation of the account data that the user enters
 * This class contains all of the data necessary to identify an account
 */
public class Account {
    ///////////////////////////// Instance Fields /////////////////////////////

    private String email = "";
    /**
     * Marked transient so that serialization honouring the modifier leaves the password out.
     */
    private transient String password = "";
    private String serverUrl = "";
    private boolean disabled = false;
    private String phoneNumber = "";

    //////////////////////////// Constructors ////////////////////////////

    public Account(String email, String password, String serverUrl) {
        // Email and server are lowercased and trimmed, so isSameAs compares them without regard to
        // case or spacing. The password is kept exactly as given.
        this.email = email.toLowerCase().trim();
        this.password = password;
        this.serverUrl = serverUrl.toLowerCase().trim();
    }

    public Account(String email, String password, String serverUrl, String phoneNumber) {
        this.email = email.toLowerCase().trim();
        this.password = password;
        this.serverUrl = serverUrl.toLowerCase().trim();
        // The phone number is trimmed but not lowercased.
        this.phoneNumber = phoneNumber.trim();
    }

    ////////////////////// Public Methods ///////////////////////

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isValid() {
        // Only email and server are required; password and phone are not checked.
        if (email.isEmpty() || serverUrl.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * This method simply checks if this account has the same email and the same server url as the
     * one passed as a parameter.
     */
    public boolean isSameAs(Account account) {
        // Identity is email plus server only. A null account gives false.
        if (account != null && this.email.equals(account.email) &&
                this.serverUrl.equals(account.serverUrl)) {
            return true;
        }
        return false;
    }

    public String toDebugString() {
        // The password is left out of the debug text.
        return String.format("Email: %s Server: %s Phone number: %s", email, serverUrl, phoneNumber);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
