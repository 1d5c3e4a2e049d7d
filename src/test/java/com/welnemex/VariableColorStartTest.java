/*
 * Tests the module's start and product-database download through the promise-based calls a React
 * Native caller makes. The local servers answer these calls, and some tests reroute a host with
 * VendorServer.handle so that it returns errors or empty bodies. Most download tests call start
 * first, then use isDownloadRequired, download and cancelDownload. They check the progress events,
 * the Realm database for package 42, the stored download time and the cause of each rejection.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.google.gson.JsonNull;
import com.welnemex.error.NetworkException;
import com.welnemex.error.VariableException;
import com.welnemex.search.OfflineProduct;
import com.welnemex.util.zip.DownloadErrors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import io.realm.Realm;
import standin.server.VendorServer;

/** VariableColor's start and the product database download, against the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VariableColorStartTest extends VariableColorHost {

    /**
     * Reads should_update from isDownloadRequired for package 42. A rejection or a missing field
     * fails the test.
     */
    private boolean updateNeeded() throws InterruptedException {
        return resolved(p -> module.isDownloadRequired(map(PACKAGE), p)).getAsJsonObject().get("should_update").getAsBoolean();
    }

    @Test
    public void startInitialisesTheSdkAndLoadsTheInspirations() throws Exception {
        // The answer is compared as a Gson tree, so it must be exactly has_inspirations true with
        // no other fields.
        assertEquals(json("{\"has_inspirations\":true}"), resolved(p -> module.start(map(START), p)));
        Variable sdk = Variable.instance();
        assertEquals("session-1", sdk.getConfiguration().getSessionToken());
        assertEquals(42, sdk.getConfiguration().getPackageId());
        assertNotNull("BluetoothLeService behind the ConnectionManager", sdk.getConnectionManager().getBluetoothLEService());
    }

    @Test
    public void startIsRefusedWithoutUsableKeys() throws Exception {
        // a developer key alone needs the sign-in service, which refuses, and nothing is stored
        Throwable refused = rejected(p -> module.start(map("{\"developer_key\":\"dev-1\"}"), p));
        assertEquals(9002, ((VariableException) refused).getCode());
        // No SDK instance was kept after the refused start, so instance() throws
        // NullPointerException.
        assertThrows(NullPointerException.class, Variable::instance);
        // with no key at all the configuration refuses before anything starts
        IllegalArgumentException noKey = assertThrows(IllegalArgumentException.class,
                () -> module.start(map("{\"package_id\":42}"), promise(new AtomicReference<>())));
        assertEquals("Invalid Configuration please specify a key", noKey.getMessage());
    }

    @Test
    public void startRejectsWhenTheInspirationsCannotBeLoaded() throws Exception {
        // the search API answers without its filter list
        VendorServer.handle("api.search.example", e -> VendorServer.send(e, 200, "{}"));
        // With an empty object from the search host, start rejects with a Throwable whose cause is
        // a NullPointerException.
        assertTrue(rejected(p -> module.start(map(START), p)).getCause() instanceof NullPointerException);
    }

    @Test
    public void aRefusedSignInWithoutAMessageIsANetworkError() {
        VendorServer.handle("auth.vendor.example", e -> VendorServer.send(e, 503, "{\"error\":\"busy\"}"));
        // Called directly, not through the module. The 503 body has an error field but no message,
        // so the exception carries the HTTP reason phrase and code -1.
        NetworkException refused = assertThrows(NetworkException.class, () -> AuthService.authenticate("YOUR_APP_ID", "dev-1"));
        assertEquals(-1, refused.getCode());
        assertEquals("Service Unavailable", refused.getMessage());
    }

    @Test
    public void downloadPutsTheProductDatabaseInPlace() throws Exception {
        start();
        assertTrue(updateNeeded());
        resolved(p -> module.download(map(PACKAGE), p));
        // At least two progress events are required, so the loop below has a pair to compare.
        assertTrue(events.size() > 1);
        // Each event's progress must be strictly greater than the one before it; a repeated value
        // fails the test.
        for (int i = 1; i < events.size(); i++) {
            assertTrue(events.get(i).get("progress").getAsInt() > events.get(i - 1).get("progress").getAsInt());
        }
        try (Realm realm = Realm.getInstance(RealmManager.getProductConfiguration(42))) {
            // The package's Realm database holds 7 OfflineProduct rows after the download.
            // try-with-resources closes this Realm instance.
            assertEquals(7, realm.where(OfflineProduct.class).findAll().size());
        }
        // The last download time is stored under the package id followed by last_product_download,
        // here 42last_product_download. -1 is the default when no time is stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("42last_product_download", -1) > 0);
        // With a time recorded, isDownloadRequired no longer asks for an update.
        assertFalse(updateNeeded());
    }

    @Test
    public void downloadOfAnUnknownPackageRejects() throws Exception {
        start();
        // Package 99 is not one the server knows, so the download rejects with code 9004 and
        // CALIBRATION_NOT_FOUND as cause.
        Throwable error = rejected(p -> module.download(map("{\"package_id\":\"99\"}"), p));
        assertEquals(9004, ((VariableException) error).getCode());
        assertEquals(DownloadErrors.CALIBRATION_NOT_FOUND, error.getCause());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        start();
        AtomicReference<Object> out = new AtomicReference<>();
        module.download(map(PACKAGE), promise(out));
        // Waits for the first progress event so the download is under way when it is cancelled.
        idleUntil(() -> !events.isEmpty());
        module.cancelDownload();
        idleUntil(() -> out.get() != null);
        assertEquals(DownloadErrors.CANCELED, ((VariableException) out.get()).getCause());
        // A cancelled download records no time, so an update is still needed.
        assertTrue(updateNeeded());
        // cancelled before the product service has answered its ping
        assertEquals(DownloadErrors.CANCELED, rejected(p -> {
            module.download(map(PACKAGE), p);
            // Both calls run in the same turn, before the main looper idles, so the cancel comes
            // before any server answer is handled.
            module.cancelDownload();
        }).getCause());
    }

    @Test
    public void downloadCompletesWhenNoLastModifiedDateCanBeHad() throws Exception {
        start();
        AtomicReference<Object> out = new AtomicReference<>();
        module.download(map(PACKAGE), promise(out));
        idleUntil(() -> !events.isEmpty());
        // the download under way goes on; the later requests for its date fail on both hosts
        for (String host : new String[]{"cdn.example", "cdn-cache.example"}) {
            VendorServer.handle(host, e -> VendorServer.fail(e, 503, "unavailable"));
        }
        idleUntil(() -> out.get() != null);
        // The promise resolved with null, stored as JsonNull, rather than rejecting.
        assertEquals(JsonNull.INSTANCE, out.get());
        // no date was recorded for the download, so it is asked for again
        assertTrue(updateNeeded());
    }
}
