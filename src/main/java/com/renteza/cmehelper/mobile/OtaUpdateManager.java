/*
 * Looks for a newer build at a version endpoint, offers it in a dialog, downloads and checks the
 * package, then hands it to the system installer. checkForUpdate fetches JSON metadata on one
 * background thread and, if the remote version code is higher, posts offerUpdate to the UI thread.
 * Accepting runs download, which streams the file, checks its hash, package name, version and
 * signers, renames it into place and calls requestInstall. Shared preferences keep the last check
 * time and the path of an archive waiting for install permission, which resumePendingInstall picks
 * up on a later call.
 */
package com.renteza.cmehelper.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class OtaUpdateManager {
    /**
     * Automatic checks are at least 3,600,000 ms (one hour) apart; a manual check ignores this.
     */
    private static final long CHECK_INTERVAL_MS = 60L * 60L * 1000L;
    /**
     * Upper bound on the download, 50 × 1024 × 1024 = 52,428,800 bytes, applied both to the
     * declared length and to the bytes actually read.
     */
    private static final long MAX_APK_BYTES = 50L * 1024L * 1024L;
    private static final String LAST_CHECK_KEY = "ota_last_check_at";
    /**
     * Holds the absolute path of a verified archive saved while install permission was missing.
     */
    private static final String PENDING_APK_KEY = "ota_pending_apk";

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * One thread runs checks and downloads in submission order, so a download queued during a
     * check waits for that check to finish.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True while a check is queued or running; download does not look at it.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);

    OtaUpdateManager(Activity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    /**
     * Returns at once; the result arrives later as a dialog or, for manual checks only, a toast.
     */
    void checkForUpdate(boolean manual) {
        long lastCheckedAt = preferences.getLong(LAST_CHECK_KEY, 0L);
        // Example: last check at 10,000 and now 1,800,010 gives 1,800,000 < 3,600,000, so an
        // automatic call returns here while a manual one goes on.
        if (!manual && System.currentTimeMillis() - lastCheckedAt < CHECK_INTERVAL_MS) {
            return;
        }
        // Only the caller that flips the flag from false to true schedules a check, so overlapping
        // calls are dropped rather than queued.
        if (!checking.compareAndSet(false, true)) {
            return;
        }
        executor.execute(() -> {
            try {
                UpdateInfo update = fetchUpdateInfo();
                // The timestamp is written only after the metadata parses, so a failed automatic
                // check is retried on the next call instead of waiting an hour.
                preferences.edit().putLong(LAST_CHECK_KEY, System.currentTimeMillis()).apply();
                // 9 is the version code of the installed build
                if (UpdatePolicy.shouldOffer(9, update.versionCode)) {
                    // offerUpdate builds a dialog, so it has to run on the UI thread, not the
                    // executor.
                    activity.runOnUiThread(() -> offerUpdate(update));
                } else if (manual) {
                    toast("当前已是最新版本 v1.1");
                }
            } catch (Exception checkError) {
                if (manual) {
                    toast("检查更新失败：" + message(checkError));
                }
            } finally {
                // Reset in finally so a thrown error never leaves later checks blocked.
                checking.set(false);
            }
        });
    }

    /**
     * Completes an install that requestInstall deferred for lack of permission; does nothing when
     * no path is stored.
     */
    void resumePendingInstall() {
        String path = preferences.getString(PENDING_APK_KEY, "");
        if (path.isEmpty()) {
            return;
        }
        File archive = new File(path);
        if (!archive.isFile()) {
            // A stored path whose file is gone is dropped so it is not checked again.
            preferences.edit().remove(PENDING_APK_KEY).apply();
            return;
        }
        // Below Android 8.0 there is no per-app install permission to wait for; otherwise the path
        // stays stored until permission is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls()) {
            // The key is cleared before installing so the same archive is not launched again on
            // the next call.
            preferences.edit().remove(PENDING_APK_KEY).apply();
            install(archive);
        }
    }

    /**
     * Throws on a non-200 status, a false success flag, or a missing versionCode, downloadUrl or
     * sha256; the optional fields get defaults.
     */
    private UpdateInfo fetchUpdateInfo() throws Exception {
        // Trailing slashes are stripped so a base with or without a final slash gives exactly one
        // slash before the path.
        String base = preferences.getString("server_base", "https://ota-server.example").replaceAll("/+$", "");
        // The timestamp query value makes each request URL unique, alongside the no-cache headers
        // set in open.
        URL url = new URL(base + "/api/mobile/version?installedVersionCode=9&_=" + System.currentTimeMillis());
        HttpURLConnection connection = open(url);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("版本服务返回 " + status);
            }
            JSONObject response = new JSONObject(readText(connection.getInputStream()));
            if (!response.optBoolean("success")) {
                throw new IllegalStateException(response.optString("message", "版本信息无效"));
            }
            JSONObject data = response.getJSONObject("data");
            UpdateInfo update = new UpdateInfo();
            update.versionCode = data.getInt("versionCode");
            update.versionName = data.optString("versionName", String.valueOf(update.versionCode));
            update.downloadUrl = data.getString("downloadUrl");
            // Lowercased because the local digest comes from hex, which writes lowercase digits,
            // and the comparison is a plain equals.
            update.sha256 = data.getString("sha256").toLowerCase(Locale.ROOT);
            update.releaseNotes = data.optString("releaseNotes", "修复问题并提升稳定性");
            update.mandatory = data.optBoolean("mandatory", false);
            return update;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A mandatory update gets no negative button and cannot be dismissed by back or an outside
     * touch, leaving only the download button.
     */
    private void offerUpdate(UpdateInfo update) {
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 v" + update.versionName)
                .setMessage(update.releaseNotes)
                .setCancelable(!update.mandatory)
                .setNegativeButton(update.mandatory ? null : "稍后", null)
                .setPositiveButton("下载更新", (dialog, which) -> download(update))
                .show();
    }

    private void download(UpdateInfo update) {
        // This toast shows right away; the work itself is queued on the executor behind any
        // running check.
        toast("正在下载 v" + update.versionName + "，请稍候");
        executor.execute(() -> {
            File temporary = null;
            try {
                URL url = new URL(update.downloadUrl);
                // Only HTTPS download URLs are accepted, whatever the metadata says.
                if (!"https".equalsIgnoreCase(url.getProtocol())) {
                    throw new SecurityException("更新地址必须使用 HTTPS");
                }
                File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // getExternalFilesDir returns null when shared storage is unavailable, so a
                // directory under the cache dir is used instead.
                if (directory == null) {
                    directory = new File(activity.getCacheDir(), "updates");
                }
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IllegalStateException("无法创建更新目录");
                }
                // Bytes go to a .part file first; the final name appears only after every check
                // passes.
                temporary = new File(directory, "cmehelper-v" + update.versionCode + ".apk.part");
                File destination = new File(directory, "cmehelper-v" + update.versionCode + ".apk");
                HttpURLConnection connection = open(url);
                try {
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IllegalStateException("下载服务返回 " + status);
                    }
                    long contentLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? connection.getContentLengthLong()
                            : connection.getContentLength();
                    // A missing length (-1), zero, or anything over the limit is rejected before
                    // reading, so a response without a declared length never downloads.
                    if (contentLength <= 0 || contentLength > MAX_APK_BYTES) {
                        throw new IllegalStateException("更新包大小异常");
                    }
                    long copied = copyLimited(connection.getInputStream(), temporary, MAX_APK_BYTES);
                    // A stream shorter than the declared length means a truncated transfer.
                    if (copied != contentLength) {
                        throw new IllegalStateException("更新包下载不完整");
                    }
                } finally {
                    connection.disconnect();
                }
                // The hash is checked before the package is parsed, so a mismatched file never
                // reaches PackageManager.
                if (!update.sha256.equals(sha256(temporary))) {
                    throw new SecurityException("更新包校验失败");
                }
                verifyArchive(temporary, update.versionCode);
                // An older copy of the same version is removed first so renameTo does not run into
                // an existing target.
                if (destination.exists() && !destination.delete()) {
                    throw new IllegalStateException("无法替换旧更新包");
                }
                if (!temporary.renameTo(destination)) {
                    throw new IllegalStateException("无法保存更新包");
                }
                // requestInstall may show a dialog, hence the UI thread.
                activity.runOnUiThread(() -> requestInstall(destination));
            } catch (Exception error) {
                // temporary is still null if the failure came before its path was set.
                if (temporary != null) {
                    temporary.delete();
                }
                toast("更新失败：" + message(error));
            }
        });
    }

    /**
     * Parses the downloaded file and throws unless its package name equals this app's, its version
     * code equals the metadata's and is above 9, and its signer digests equal the installed app's.
     */
    private void verifyArchive(File apk, int expectedVersionCode) throws Exception {
        PackageManager manager = activity.getPackageManager();
        // Android 9 and later expose signers through signingInfo; older releases use the
        // signatures array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)) {
            throw new SecurityException("更新包应用标识不匹配");
        }
        long downloadedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.getLongVersionCode()
                : downloaded.versionCode;
        // Example: metadata 10 with archive 10 passes; archive 11 with metadata 10, or archive 9
        // with metadata 9, throws.
        if (!UpdatePolicy.archiveVersionMatches(downloadedVersion, expectedVersionCode)
                || downloadedVersion <= 9L) {
            throw new SecurityException("更新包版本不匹配");
        }
        // Sets are compared, so signer order does not matter but both sides must hold the same
        // distinct certificates.
        if (!signatureDigests(downloaded).equals(signatureDigests(installed))) {
            throw new SecurityException("更新包签名不匹配");
        }
    }

    /**
     * Hashes each signer certificate with SHA-256 into a set of hex strings; an empty set throws,
     * so two unsigned packages never compare equal.
     */
    private Set<String> signatureDigests(PackageInfo packageInfo) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = packageInfo.signingInfo == null
                    ? new Signature[0]
                    : packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signatures = packageInfo.signatures == null
                    ? new Signature[0]
                    : packageInfo.signatures;
        }
        Set<String> digests = new HashSet<>();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signatures) {
            digests.add(hex(digest.digest(signature.toByteArray())));
        }
        if (digests.isEmpty()) {
            throw new SecurityException("更新包缺少签名");
        }
        return digests;
    }

    /**
     * On Android 8.0 and later without install permission, stores the path for
     * resumePendingInstall and offers to open the per-app settings screen; otherwise installs now.
     */
    private void requestInstall(File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            // Saved before the dialog so the archive can still be installed after the user returns
            // from settings.
            preferences.edit().putString(PENDING_APK_KEY, apk.getAbsolutePath()).apply();
            new AlertDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage("首次自动更新需要允许 CME 学习助手安装下载的更新包。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去设置", (dialog, which) -> {
                        Intent permission = new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())
                        );
                        activity.startActivity(permission);
                    })
                    .show();
            return;
        }
        install(apk);
    }

    private void install(File apk) {
        // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
        // provider with that authority covers the file's directory.
        Uri archive = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                apk
        );
        Intent installer = new Intent(Intent.ACTION_VIEW);
        installer.setDataAndType(archive, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK starts it in its own
        // task.
        installer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(installer);
    }

    /**
     * Used for both metadata and download requests: 15 s connect and 30 s read timeouts, with
     * caching disabled locally and through request headers.
     */
    private HttpURLConnection open(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
        connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("If-Modified-Since", "0");
        return connection;
    }

    /**
     * Copies until end of stream and returns the byte count; the running total is checked before
     * each write, so the file never holds more than limit bytes.
     */
    private long copyLimited(InputStream input, File target, long limit) throws Exception {
        try (BufferedInputStream source = new BufferedInputStream(input);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = source.read(buffer)) >= 0) {
                total += read;
                // Example: once 52,428,800 bytes are read, any further positive read exceeds the
                // limit and throws, and the caller deletes the part file.
                if (total > limit) {
                    throw new IllegalStateException("更新包超过大小限制");
                }
                output.write(buffer, 0, read);
            }
            return total;
        }
    }

    /**
     * Streams the file through SHA-256 in 8 KiB chunks and returns 64 lowercase hex digits.
     */
    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private String readText(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            // Caps the metadata body at 1,048,576 bytes; the check precedes the write so the
            // buffer never grows past it.
            if (output.size() + read > 1024 * 1024) {
                throw new IllegalStateException("版本信息过大");
            }
            output.write(buffer, 0, read);
        }
        // Bytes are collected first and decoded once, so a multibyte UTF-8 character split across
        // reads stays intact.
        return output.toString("UTF-8");
    }

    private String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xff turns a signed byte such as -1 into 255, giving "ff" rather than a
            // sign-extended value.
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Callable from the executor, since the toast is always posted to the UI thread.
     */
    private void toast(String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }

    private String message(Exception error) {
        String value = error.getMessage();
        // Null or blank messages fall back to a generic text so the toast never shows "null".
        return value == null || value.trim().isEmpty() ? "未知错误" : value;
    }

    /**
     * Parsed metadata; versionCode drives both the offer and the archive check, and sha256 is
     * lowercase hex.
     */
    private static final class UpdateInfo {
        int versionCode;
        String versionName;
        String downloadUrl;
        String sha256;
        String releaseNotes;
        boolean mandatory;
    }
}
