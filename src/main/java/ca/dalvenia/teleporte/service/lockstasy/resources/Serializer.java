/*
 * Holds one shared Gson set up for snake_case names and a date pattern, used for all JSON
 * conversion; for example, a field lockName maps to lock_name. Gson leaves out transient fields by
 * default.
 */
package ca.dalvenia.teleporte.service.lockstasy.resources;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON mapping of the app's models: Java camelCase fields to the backend's snake_case names.
 * Transient fields (passwords) are left out.
 */
public final class Serializer {

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .create();

    private Serializer() {
    }

    public static <T> T deserialize(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * The explicit type makes Gson serialize by the declared class rather than by the object's
     * runtime class.
     */
    public static <T> String serialize(T object, Class<T> type) {
        return GSON.toJson(object, type);
    }
}
