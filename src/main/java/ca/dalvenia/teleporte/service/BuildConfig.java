package ca.dalvenia.teleporte.service;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "ca.dalvenia.teleporte.service";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final String ORGANIZATION_TOKEN = "ORGANIZATION_TOKEN_PLACEHOLDER";
  public static final String S4_PUBLIC_KEY = "S4_PUBLIC_KEY_PLACEHOLDER";
  public static final String SERVICE_SHA = "9c2fd47";
  public static final String SESSION_KEY = "SESSION_KEY_PLACEHOLDER";
  public static final String SIGNATURE_KEY = "SIGNATURE_KEY_PLACEHOLDER";
  public static final int VERSION_CODE = 10906;
  public static final String VERSION_NAME = "1.9.6";
  public static final boolean DEBUG = false;
}
