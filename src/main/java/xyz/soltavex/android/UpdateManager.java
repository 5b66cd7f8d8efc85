/*
 * Checks for, downloads and verifies app updates, keeping the outcome in shared volatile static
 * fields that getStatus reports. checkForUpdate fetches a signed manifest and verifies its RSA
 * signature before parsing the payload. It then validates the metadata, picks the artifact for the
 * device ABI and stores it, with version and versionCode, in info. downloadUpdate takes such an
 * object and streams the APK into a temporary cache file under a size cap. It moves the file into
 * place only after verifyApk has matched size, SHA-256, package, version and the installed app's
 * single signer.
 */
package xyz.soltavex.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Network;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import subscription.SubscriptionClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class UpdateManager {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set for the whole of checkForUpdate and cleared in its finally block, so a failed check also
     * resets it.
     */
    public static volatile boolean busy;
    public static volatile boolean available;
    /**
     * Copy of the chosen artifact plus version and versionCode, the shape downloadUpdate expects;
     * set to null when the check gets code 404.
     */
    public static volatile JSONObject info;
    /**
     * Written only after a check passes every validation step.
     */
    public static volatile long lastCheckMillis;
    public static volatile String message = "Обновления проверяются автоматически при открытии.";
    public static volatile String version = "";

    /**
     * Runs one check under the class lock; if busy is already set, it returns the current status
     * instead. A CodedException with code 404 counts as no published update and returns only
     * available false; every other failure sets message and is rethrown.
     */
    public static synchronized JSONObject checkForUpdate() throws Exception {
        if (busy) return getStatus();
        busy = true;
        message = "Проверяем новую версию…";
        try {
            JSONObject signedManifest = SubscriptionClient.requestJson("https://sub.examplevpn.example/android/stable.json", "GET", null, null);
            // The signature covers the raw payload bytes and is checked before any field is read,
            // so later checks only ever see signed data.
            JSONObject manifest = verifySignature(signedManifest);
            validateMetadata(manifest);
            JSONObject artifact = selectArtifact(manifest, Build.SUPPORTED_ABIS);
            validateArtifact(artifact, manifest.getString("version"));
            info = new JSONObject(artifact.toString())
                    .put("version", manifest.getString("version"))
                    .put("versionCode", manifest.getInt("versionCode"));
            version = manifest.getString("version");
            // 3 is the version code of this build
            available = manifest.getInt("versionCode") > 3;
            lastCheckMillis = System.currentTimeMillis();
            // The size is rounded to whole units of 1048576 bytes; for example, 31457280 bytes
            // gives 30.
            message = available
                    ? "Доступна версия " + version + " · " + Math.round(artifact.getLong("size") / 1048576.0) + " МБ. При установке VPN отключится."
                    : "Установлена актуальная версия 0.2.1.";
            return new JSONObject().put("available", available).put("version", version).put("size", artifact.getLong("size"));
        } catch (CodedException e) {
            if (e.code == 404) {
                info = null;
                available = false;
                message = "Новых опубликованных обновлений нет.";
                return new JSONObject().put("available", false);
            }
            message = "Сервер обновлений временно недоступен. Повторите позже.";
            throw e;
        } catch (Exception e) {
            message = "Не удалось проверить обновление. Повторите позже; текущая версия продолжает работать.";
            throw e;
        } finally {
            busy = false;
        }
    }

    /**
     * Walks the device ABIs in preference order and returns a tagged copy of the first one found
     * in artifacts. For example, [arm64-v8a, armeabi-v7a] with both keys present picks arm64-v8a.
     * With no artifacts object or no match, a copy of the whole manifest is tagged universal, so
     * its top-level size, sha256 and url serve as the universal artifact.
     */
    public static JSONObject selectArtifact(JSONObject manifest, String[] supportedAbis) throws JSONException {
        JSONObject artifacts = manifest.optJSONObject("artifacts");
        if (artifacts != null) {
            for (String abi : supportedAbis) {
                if (artifacts.has(abi))
                    return new JSONObject(artifacts.getJSONObject(abi).toString()).put("abi", abi);
            }
        }
        return new JSONObject(manifest.toString()).put("abi", "universal");
    }

    /**
     * Expects the info object from checkForUpdate, which carries version and versionCode beside
     * the artifact fields. versionCode must exceed 3, the same bound checkForUpdate uses. A
     * finished file that still passes verifyApk is reused; one that fails is deleted and
     * downloaded again.
     */
    public static File downloadUpdate(Context context, JSONObject artifact) throws Exception {
        validateArtifact(artifact, artifact.getString("version"));
        if (artifact.getInt("versionCode") <= 3)
            throw new Exception("Установлена актуальная версия");
        File directory = new File(context.getCacheDir(), "exports");
        directory.mkdirs();
        File temporary = new File(directory, "update.tmp");
        File ready = new File(directory, "QuietLink-update.apk");
        if (ready.exists()) {
            try {
                verifyApk(context, ready, artifact);
                return ready;
            } catch (Exception ignored) {
                ready.delete();
            }
        }
        Network network = SubscriptionClient.findUsableNetwork(context);
        if (network == null) throw new IOException("No network");
        // validateArtifact guarantees at least 1,000,000 here, so the percent division below never
        // divides by zero.
        long expectedLength = artifact.getLong("size");
        try {
            OkHttpClient.Builder clientBuilder = SubscriptionClient.clientForNetwork(network).newBuilder();
            // allow the whole download up to ten minutes
            clientBuilder.callTimeout(10L, TimeUnit.MINUTES);
            OkHttpClient client = new OkHttpClient(clientBuilder);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(artifact.getString("url"));
            try (Response response = client.newCall(requestBuilder.build()).execute()) {
                ResponseBody body = response.body();
                if (response.code() != 200 || body == null) throw new IOException("Update unavailable");
                long written;
                try (InputStream input = body.source().inputStream();
                        FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    written = 0;
                    int lastPercent = -1;
                    while ((count = input.read(buffer)) != -1) {
                        written += count;
                        // The total is checked before writing, so the temporary file never holds
                        // more than the declared size. A short download is caught later by the
                        // exact-length check in verifyApk.
                        if (written > expectedLength) throw new IOException("Oversized update");
                        output.write(buffer, 0, count);
                        // written never exceeds expectedLength, so percent stays between 0 and
                        // 100; for example, 25,000,000 of 50,000,000 bytes gives 50. The message
                        // changes only when the whole percent does.
                        int percent = (int) (100 * written / expectedLength);
                        if (percent != lastPercent) {
                            message = "Скачиваем обновление: " + percent + "%";
                            lastPercent = percent;
                        }
                    }
                    // Forces the data to storage before the file is hashed and moved.
                    output.getFD().sync();
                }
                message = "Проверяем подпись приложения…";
                verifyApk(context, temporary, artifact);
                // The final name appears only after verification passes.
                Files.move(temporary.toPath(), ready.toPath(), StandardCopyOption.REPLACE_EXISTING);
                App.instance.addEvent("UPDATE_VERIFIED");
                return ready;
            }
        } finally {
            // Runs on every exit. After a successful move the temporary file is already gone;
            // otherwise this removes a partial or rejected download.
            temporary.delete();
        }
    }

    /**
     * Each volatile field is read separately, so the four values are not taken as one atomic
     * snapshot.
     */
    public static JSONObject getStatus() throws JSONException {
        return new JSONObject().put("busy", busy).put("available", available).put("message", message).put("version", version);
    }

    /**
     * Requires a version of three dot-separated numbers of 1 to 4 digits, so 0.2.1 passes while
     * 1.2 and 12345.0.0 fail. versionCode must be at least 3. The top-level fields are then
     * checked as the universal artifact. An optional artifacts object may hold at most 3 entries,
     * each keyed by one of the listed ABIs and validated against the same version.
     */
    public static void validateMetadata(JSONObject manifest) throws Exception {
        String latestVersion = manifest.getString("version");
        if (!latestVersion.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}") || manifest.getInt("versionCode") < 3) {
            throw new Exception("Обновление не прошло проверку");
        }
        validateArtifact(manifest, latestVersion);
        JSONObject artifacts = manifest.optJSONObject("artifacts");
        if (artifacts != null) {
            if (artifacts.length() > 3) throw new Exception("Неизвестная архитектура");
            Iterator<String> keys = artifacts.keys();
            while (keys.hasNext()) {
                String abi = keys.next();
                if (!Set.of("arm64-v8a", "armeabi-v7a", "x86_64").contains(abi)) {
                    throw new Exception("Неизвестная архитектура");
                }
                // Tagging the entry with its key makes validateArtifact require the matching
                // file-name suffix, such as -x86_64 before .apk.
                validateArtifact(new JSONObject(artifacts.getJSONObject(abi).toString()).put("abi", abi), latestVersion);
            }
        }
    }

    /**
     * Accepts an artifact only if its abi is known and its size is between 1,000,000 and
     * 200,000,000 bytes inclusive. Its sha256 must be exactly 64 lowercase hex characters. Its url
     * must equal the fixed release path built from latestVersion plus the ABI suffix. A missing
     * abi means universal, with no suffix.
     */
    public static void validateArtifact(JSONObject artifact, String latestVersion) throws Exception {
        String abi = artifact.optString("abi", "universal");
        String suffix = "universal".equals(abi) ? "" : "-" + abi;
        if (!Set.of("universal", "arm64-v8a", "armeabi-v7a", "x86_64").contains(abi)
                || artifact.getLong("size") < 1000000 || artifact.getLong("size") > 200000000
                || !artifact.getString("sha256").matches("[a-f0-9]{64}")
                || !artifact.getString("url").equals("https://sub.quietlink.example/android/releases/" + latestVersion + "/QuietLink-" + latestVersion + suffix + ".apk")) {
            throw new Exception("Обновление не прошло проверку");
        }
    }

    /**
     * Checks the cheapest things first: byte length, then SHA-256, then the archive's package
     * name, versionCode and versionName against metadata. Last, it requires exactly one signer on
     * both the installed app and the archive, with identical certificate bytes. Any mismatch
     * throws, which downloadUpdate relies on to discard a stale file.
     */
    public static void verifyApk(Context context, File file, JSONObject metadata) throws Exception {
        if (file.length() != metadata.getLong("size")) throw new IOException("Size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, the same form validateArtifact enforces on
        // sha256.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!hex.toString().equals(metadata.getString("sha256"))) throw new IOException("Hash mismatch");

        PackageManager packageManager = context.getPackageManager();
        int signatureFlags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageManager.getPackageArchiveInfo(file.getPath(), signatureFlags);
        PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), signatureFlags);
        if (archive == null || !archive.packageName.equals(context.getPackageName())
                || archive.versionCode != metadata.getInt("versionCode")
                || !Objects.equals(archive.versionName, metadata.getString("version"))) {
            throw new Exception("Подпись обновления не принадлежит QuietLink");
        }
        // signingInfo can be null even on API 28 and later, so the signatures array is the
        // fallback.
        Signature[] installedSigners = Build.VERSION.SDK_INT >= 28 && installed.signingInfo != null
                ? installed.signingInfo.getApkContentsSigners()
                : installed.signatures;
        Signature[] archiveSigners = Build.VERSION.SDK_INT >= 28 && archive.signingInfo != null
                ? archive.signingInfo.getApkContentsSigners()
                : archive.signatures;
        if (installedSigners == null || archiveSigners == null || installedSigners.length != 1
                || archiveSigners.length != 1
                || !Arrays.equals(installedSigners[0].toByteArray(), archiveSigners[0].toByteArray())) {
            throw new Exception("Подпись обновления не принадлежит QuietLink");
        }
    }

    /**
     * Requires a payload of at most 32768 bytes and a signature of exactly 384 bytes. It verifies
     * SHA256withRSA against the embedded key and only then parses the payload as UTF-8 JSON.
     * Malformed Base64 makes the decoder throw IllegalArgumentException.
     */
    public static JSONObject verifySignature(JSONObject signed) throws Exception {
        byte[] payload = Base64.getDecoder().decode(signed.getString("payload"));
        byte[] signature = Base64.getDecoder().decode(signed.getString("signature"));
        if (payload.length > 32768 || signature.length != 384)
            throw new Exception("Недопустимые данные обновления");

        // RSA public key (X.509) of the release signer
        String publicKey = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwOzidmuLZI9AZJH/SmK2EclKKUHJH1ekLTH4lULQe0dmwVIiEdQvqsKJiqg3H87wPGdcGy2Sfrf5odgPXU0thrF/g71pzfocsHlWCymbB47OIvV8SJ9lSdOSFt/gayh8n/OgCUIjL822yFaAilS7dEwysqzD3aJjIFaDe+sWuS5qE4d/T6rkLN990zL64XxVeOmiTi0qjzXJToFA5Mmt6T9+uQSJMtR6JFlgQN55GptjEsta/5wqC9NrXfb9wWIdZagGVBXMn1SH/bw6uI6V0zJ2PwFnLjMA/94uYbVOFb//z2aepkRQwjm+lf2LFQXJgL7o4rEuC9w1ME2aXEiAQgkdKP7wOrbfrVRsRWLe3CjBmkifMDUKBIYXOPe0BZqJIBb1OgyrL2TFZkdHGI/NNWx8VnKR03K1K0eQbYPazCpIhv6JXdlu3wKpPS4bh8uT145W+zqgl1mRFjNiQT/ISmpYcwIQjb4NQRP5Na2Zs6ev2Rvo8E9054YzxiUpDF0HAgMBAAE=";
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new Exception("Подпись релиза не прошла проверку");
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }
}
