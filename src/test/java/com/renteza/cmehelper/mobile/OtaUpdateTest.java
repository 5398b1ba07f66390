/*
 * Robolectric tests that drive MainActivity by launching it, choosing the options menu item and
 * clicking dialog buttons, then call settle so the manager's background work and its main-thread
 * results finish before the asserts. Every test starts a new HTTPS OtaVersionServer that publishes
 * a copy of the built APK as version code 10 and name "1.2", and stores that server's address
 * under "server_base" in the default shared preferences the manager reads. The installed package
 * is given one signer, and serveArchive decides what the package manager reports for the
 * downloaded ".part" file, so the identity, version and signer checks can each be made to fail on
 * its own. Results are read from dialogs, toasts, started intents, the pending-install preference
 * and the files under the app's external downloads folder.
 */
package com.renteza.cmehelper.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each job of the updater from MainActivity against the version service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    /**
     * Must equal the app's package, because the package info, the FileProvider authority and the
     * settings URI in the asserts are all built from it.
     */
    private static final String PACKAGE = "com.renteza.cmehelper.mobile";
    /**
     * Preference key holding the path of an APK that waits for install permission; tests write and
     * read it directly to set up and check resume behaviour.
     */
    private static final String PENDING = "ota_pending_apk";
    /**
     * Given to the installed package in setup; serveArchive uses it for archives that should pass,
     * and a different signature makes the signer check fail.
     */
    private static final Signature INSTALLED_SIGNER = new Signature("0a1b2c3d");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so a second server in manualCheckReportsFailures can present the same certificate.
     */
    private SSLContext tls;
    private OtaVersionServer server;
    /**
     * A per-test copy, so appending a byte in downloadRefusesPlainHttpAndAlteredFiles never
     * touches the file under target.
     */
    private File release;
    private PackageManager packageManager;
    /**
     * Replaced by every launch(); settle, click and checkManually always act on the most recent
     * activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        // The build's keystore serves the stand-in's TLS and is the trust of this JVM's HTTPS client.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The keystore comes from the build output; if it is absent, setup throws and every test
        // fails.
        try (InputStream input = new FileInputStream("target/localhost.jks")) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Every HttpsURLConnection opened afterwards in this JVM uses this context, which trusts
        // the localhost certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        server = new OtaVersionServer(tls);
        release = folder.newFile("cmehelper-1.2.apk");
        Files.copy(Paths.get("target/cmehelper-1.2.apk"), release.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Version code 10 is above the installed one, while code 9 counts as equal (see
        // checksOfAnEqualVersionOfferNothing); the "1.2" name feeds the "v1.2" dialog title.
        server.publish(release, 10, "1.2", "修复已知问题", false);
        preferences().edit().putString("server_base", server.base()).apply();
        packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The manager compares the downloaded archive's signer with this one.
        shadowOf(packageManager).getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(INSTALLED_SIGNER);
        // FileProvider keeps its roots for the process; each test here has new storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The offer dialog shows the published name in its title and the release notes as its message.
     */
    @Test
    public void launchOffersNewerVersion() throws Exception {
        launch();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 v1.2", shadowOf(offer).getTitle().toString());
        assertEquals("修复已知问题", shadowOf(offer).getMessage().toString());
    }

    @Test
    public void automaticCheckIsSilentOnFailureRetriesAndWaitsAnHour() throws Exception {
        // No server context matches a path under "/missing", so the version request gets a 404
        // without reaching the version handler.
        preferences().edit().putString("server_base", server.base() + "/missing").apply();
        launch();
        // The automatic check swallows the failure: neither a dialog nor a toast appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());

        // With a trailing slash on the base, the second launch must still reach the version
        // service.
        preferences().edit().putString("server_base", server.base() + "/").apply();
        launch();
        assertEquals("发现新版本 v1.2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        launch();
        // Only the second launch reached the handler, so the count is 1: the first got its 404
        // elsewhere and the third falls within the hour after the successful check and sends
        // nothing.
        assertEquals(1, server.versionRequests.get());
    }

    @Test
    public void checksOfAnEqualVersionOfferNothing() throws Exception {
        // Republishing as code 9, equal to the installed version.
        server.publish(release, 9, "1.1", "", false);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());

        checkManually();
        assertEquals("当前已是最新版本 v1.1", ShadowToast.getTextOfLatestToast());
        // Two requests, from the launch and from the menu, so a manual check is not held back by
        // the hourly wait.
        assertEquals(2, server.versionRequests.get());
    }

    @Test
    public void manualCheckReportsFailures() throws Exception {
        preferences().edit().putString("server_base", server.base() + "/missing").apply();
        launch();
        checkManually();
        // The 404 status is put into the toast text.
        assertEquals("检查更新失败：版本服务返回 404", ShadowToast.getTextOfLatestToast());

        // This server has published nothing, so it answers success false with a message;
        // try-with-resources closes it only after settle has waited for the check.
        try (OtaVersionServer empty = new OtaVersionServer(tls)) {
            preferences().edit().putString("server_base", empty.base()).apply();
            checkManually();
        }
        // The service's own message is passed through to the toast.
        assertEquals("检查更新失败：暂无可用的版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offerCanBePutOffUnlessMandatory() throws Exception {
        launch();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).isCancelable());
        assertEquals("下载更新", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("稍后", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Choosing "later" just closes the dialog.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(offer.isShowing());

        // Same version code, now mandatory; the manual check offers it again even though it was
        // put off a moment ago.
        server.publish(release, 10, "1.2", "必须更新", true);
        checkManually();
        AlertDialog mandatory = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("必须更新", shadowOf(mandatory).getMessage().toString());
        assertFalse(shadowOf(mandatory).isCancelable());
        // The negative button still exists but is hidden.
        assertEquals(View.GONE, mandatory.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void downloadSavesVerifiedApkAndOpensInstaller() throws Exception {
        // Without this, the package manager reports no install permission, as
        // installWithoutPermissionAsksForSettings relies on.
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        // Must come before the click, since the archive answer is registered for the .part path
        // the download writes.
        serveArchive(PACKAGE, 10, INSTALLED_SIGNER);
        launch();
        click(AlertDialog.BUTTON_POSITIVE);

        assertArrayEquals(Files.readAllBytes(release.toPath()), Files.readAllBytes(saved().toPath()));
        // After a good download only the final file remains; the .part file is gone.
        assertFalse(part().exists());
        Intent installer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // Authority is the package plus ".fileprovider", the root is named "downloads" and the
        // file name comes from version code 10.
        assertEquals("content://" + PACKAGE + ".fileprovider/downloads/cmehelper-v10.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer can only open the content URI with the read grant.
        assertNotEquals(0, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void installWithoutPermissionAsksForSettings() throws Exception {
        serveArchive(PACKAGE, 10, INSTALLED_SIGNER);
        launch();
        click(AlertDialog.BUTTON_POSITIVE);

        assertEquals("允许安装更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The path is stored before the user is sent to settings, so onResume can finish the
        // install later.
        assertEquals(saved().getAbsolutePath(), preferences().getString(PENDING, ""));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this package only.
        assertEquals("package:" + PACKAGE, settings.getDataString());
    }

    @Test
    public void resumeInstallsPendingApkOnceAllowed() throws Exception {
        // Simulates an APK left from an earlier visit; the downloads folder may not exist yet,
        // hence mkdirs.
        saved().getParentFile().mkdirs();
        Files.copy(release.toPath(), saved().toPath());
        preferences().edit().putString(PENDING, saved().getAbsolutePath()).apply();
        launch();
        // Still no permission: nothing is started and the pending path is kept.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(saved().getAbsolutePath(), preferences().getString(PENDING, ""));

        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        // pause().resume() calls onResume again, which runs resumePendingInstall.
        controller.pause().resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());
        // The key is removed once the installer starts, so the next resume starts nothing.
        assertFalse(preferences().contains(PENDING));
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // A pending path whose file is missing is dropped without starting anything.
        preferences().edit().putString(PENDING, new File(folder.getRoot(), "gone.apk").getPath()).apply();
        controller.pause().resume();
        assertFalse(preferences().contains(PENDING));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void downloadRefusesPlainHttpAndAlteredFiles() throws Exception {
        serveArchive(PACKAGE, 10, INSTALLED_SIGNER);
        launch();
        // Only the scheme differs from a working download URL.
        server.downloadBase = "http://localhost:1";
        assertEquals("更新失败：更新地址必须使用 HTTPS", offerAndDownload());

        server.downloadBase = server.base();
        // The hash was taken at publish time, so the served file, one byte longer, no longer
        // matches it.
        Files.write(release.toPath(), new byte[] {1}, StandardOpenOption.APPEND);
        assertEquals("更新失败：更新包校验失败", offerAndDownload());
        // A failed check leaves neither the .part nor the final file behind.
        assertFalse(part().exists());
        assertFalse(saved().exists());
    }

    @Test
    public void downloadRefusesForeignArchives() throws Exception {
        launch();
        // Each case changes one field: package name, then version code 11 against the advertised
        // 10, then the signer.
        serveArchive("com.example.other", 10, INSTALLED_SIGNER);
        assertEquals("更新失败：更新包应用标识不匹配", offerAndDownload());
        serveArchive(PACKAGE, 11, INSTALLED_SIGNER);
        assertEquals("更新失败：更新包版本不匹配", offerAndDownload());
        serveArchive(PACKAGE, 10, new Signature("0badc0de"));
        assertEquals("更新失败：更新包签名不匹配", offerAndDownload());
        assertFalse(part().exists());
        assertFalse(saved().exists());
    }

    @Test
    public void updatePolicyOffersOnlyNewerCodesAndMatchesExactPositiveOnes() {
        // An equal code is never offered; an archive code must equal the expected one and be above
        // zero, so 0 against 0 fails.
        assertTrue(UpdatePolicy.shouldOffer(9, 10));
        assertFalse(UpdatePolicy.shouldOffer(9, 9));
        assertTrue(UpdatePolicy.archiveVersionMatches(10L, 10));
        assertFalse(UpdatePolicy.archiveVersionMatches(11L, 10));
        assertFalse(UpdatePolicy.archiveVersionMatches(0L, 0));
    }

    private void launch() throws Exception {
        // setup() runs create, start and resume, so onResume and the automatic check both happen
        // on every launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /** Waits for the manager's background work, then runs what it posted to the main thread. */
    private void settle() throws Exception {
        // Runs main-thread tasks first, since work may be submitted to the executor from them.
        shadowOf(Looper.getMainLooper()).idle();
        // Read by reflection, so renaming the "executor" field in OtaUpdateManager breaks every
        // test here.
        Field executor = OtaUpdateManager.class.getDeclaredField("executor");
        // Waiting on an empty task, at most 10 seconds, covers earlier work only when the executor
        // runs its tasks in order on one thread.
        executor.setAccessible(true);
        ((ExecutorService) executor.get(controller.get().updateManager)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Runs what the background work posted back, such as dialogs and toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void checkManually() throws Exception {
        RoboMenu menu = new RoboMenu(controller.get());
        // The menu is built and the item chosen by direct calls, with the item title checked on
        // the way.
        controller.get().onCreateOptionsMenu(menu);
        assertEquals("检查更新", menu.getItem(0).getTitle().toString());
        controller.get().onOptionsItemSelected(menu.getItem(0));
        settle();
    }

    private void click(int button) throws Exception {
        // Always the newest dialog, so in the permission test the second click lands on the
        // permission dialog, not on the offer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    private String offerAndDownload() throws Exception {
        checkManually();
        click(AlertDialog.BUTTON_POSITIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Gives the host the device's answer for the downloaded file: the real parse of the served
     * release, with the given package name, version code and signer.
     */
    private void serveArchive(String packageName, long versionCode, Signature signer) {
        // The real parse of the built APK; the assert ties its version code to the 10 published in
        // setup.
        PackageInfo archive = packageManager.getPackageArchiveInfo(release.getPath(), 0);
        assertEquals(10L, archive.getLongVersionCode());
        archive.packageName = packageName;
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signedBy(signer);
        // Registered under the .part path, so the package checks apply to the temporary file.
        shadowOf(packageManager).setPackageArchiveInfo(part().getAbsolutePath(), archive);
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo signingInfo = new SigningInfo();
        // A single signer, compared against INSTALLED_SIGNER by the manager.
        shadowOf(signingInfo).setSignatures(new Signature[] {signer});
        return signingInfo;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static File saved() {
        // The file name comes from the published version code 10.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "cmehelper-v10.apk");
    }

    private static File part() {
        return new File(saved().getPath() + ".part");
    }
}
