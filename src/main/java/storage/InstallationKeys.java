package storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings: one JSON file in the no-backup directory, kept in memory and written whole on
 * every change (to a temporary file, then renamed over the old one).
 */
public final class InstallationKeys {
    private static final SecureRandom random = new SecureRandom();
    private final File file;
    private JSONObject data;

    /** Throws when the file can't be read, parsed or written, so a broken store is reported at start. */
    public InstallationKeys(Context context) throws IOException, JSONException {
        file = new File(context.getNoBackupFilesDir(), "settings.json");
        if (file.exists()) data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)); else save(new JSONObject());
    }

    /** A fresh copy of all settings; changing it changes nothing stored. */
    public synchronized JSONObject read() { try { return new JSONObject(data.toString()); } catch (JSONException e) { throw new IllegalStateException(e); } }

    /** Stores the value under key at once; null removes the key. */
    public synchronized void put(String key, Object value) throws IOException, JSONException { JSONObject next = read(); if (value == null) next.remove(key); else next.put(key, value); save(next); }

    public synchronized void clear() throws IOException { save(new JSONObject()); }

    private void save(JSONObject next) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        Files.write(temporary.toPath(), next.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        data = next;
    }

    /** 32 random bytes as URL-safe Base64 without padding: 43 characters. */
    public static String newSecret() { byte[] bytes = new byte[32]; random.nextBytes(bytes); return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
}
