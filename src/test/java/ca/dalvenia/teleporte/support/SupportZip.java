package ca.dalvenia.teleporte.support;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import backend.BackendServer;

/** Reads the entries of a support package the stand-in received. */
public final class SupportZip {

    private SupportZip() {
    }

    /** The text of the entry whose name starts with the prefix ("summary-", "application-logs-"). */
    public static String entry(BackendServer.SupportPackage upload, String prefix) throws IOException {
        // Try-with-resources closes the zip stream on both the early return and the fall-through.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(upload.zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
                if (e.getName().startsWith(prefix))
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Returns null when no entry name matches the prefix, including when the zip has no
        // entries at all.
        return null;
    }

    public static JSONObject summary(BackendServer.SupportPackage upload) throws Exception {
        return new JSONObject(entry(upload, "summary-"));
    }
}
