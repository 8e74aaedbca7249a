/*
 * Read-only view of an organization's settings and feature switches, filled from a server JSON
 * object by parse. There are no setters or constructor arguments, so any value other than the
 * initial -1, empty string or false must come through deserialization.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.lockstasy.resources.Serializer;

import org.json.JSONObject;

public class Organization {
    ////////////////////// Instance Fields //////////////////////

    private int id = -1;
    private int keyRenewalWindow = -1;
    private String name = "";
    private String serverUrl = "";
    private boolean requestKeyEnabled = false;
    private boolean requiresSiteVisitRecord = false;
    private boolean lockNotesEnabled = false;
    private boolean mapsEnabled = false;
    private boolean dashboardEnabled = false;
    private boolean chartsEnabled = false;
    private boolean rtsEnabled = false;

    ////////////////////// Methods ///////////////////////

    public static Organization parse( JSONObject serializedOrg) {
        // The JSON object is turned into text and handed to Serializer; a null object gives null
        // rather than an organization with default values.
        return serializedOrg != null ? Serializer.deserialize(serializedOrg.toString(), Organization.class)
                : null;
    }

    public int getId() {
        return id;
    }

    public int getKeyRenewalWindow() {
        return keyRenewalWindow;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getName() {
        return name;
    }

    public boolean isKeyRequestEnabled() {
        // Reads requestKeyEnabled; getter and field names also differ in isSiteVisitRequired.
        return requestKeyEnabled;
    }

    public boolean isSiteVisitRequired() {
        return requiresSiteVisitRecord;
    }

    public boolean isLockNotesEnabled() {
        return lockNotesEnabled;
    }

    public boolean isMapsEnabled() { return mapsEnabled;  }

    public boolean isDashboardEnabled() {
        return dashboardEnabled;
    }

    public boolean isChartsEnabled() {
        return chartsEnabled;
    }

    public boolean isRtsEnabled() {
        return rtsEnabled;
    }
}
