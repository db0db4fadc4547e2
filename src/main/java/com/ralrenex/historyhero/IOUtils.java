package com.ralrenex.historyhero;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream and settings helpers shared by the models and screens.
 */
public class IOUtils {

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String convertStreamToString(InputStream inputStream) throws IOException {
        // The finally closes the stream even when a read or the decoding throws.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Decoding once at the end keeps a multi-byte UTF-8 character whole even when it is
            // split across two reads.
            return out.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads a value from the app's manifest meta-data, falling back to defaultValue when the key
     * is absent or the lookup fails, as HeroNavActivity.readProperty does for its activity.
     */
    @SuppressWarnings("unchecked")
    public static <T> T readProperty(Context context, String name, T defaultValue) {
        try {
            // A missing package, or an absent metaData bundle (a NullPointerException on get),
            // ends in the catch and returns defaultValue.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = applicationInfo.metaData.get(name);
            if (value != null) {
                // The cast is unchecked: a value of another type comes back as is and fails only
                // where the caller uses it as T.
                defaultValue = (T)value;
            }
        } catch (Exception e) {
        }
        return defaultValue;
    }
}
