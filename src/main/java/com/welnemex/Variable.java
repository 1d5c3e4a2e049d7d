/*
 * Entry point of the SDK: initialize builds a Variable on a background future and then publishes
 * it as the singleton returned by instance(). The constructor first sets up keys and Realm on the
 * calling thread. VariableInitializer then optionally authenticates and stores keys, creates the
 * ProductManager and binds the ConnectionManager service. A one-time preference cleanup and
 * product-file compaction follow before INSTANCE is set. Listeners run through ThreadMarshaller,
 * and a null result or any exception in the chain reaches the error listener.
 */
package com.welnemex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.ProductManager;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;
import com.welnemex.util.Version;

import io.realm.Realm;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Supplier;

public class Variable {
    public interface OnVariableColorInitializeListener {

        void onInitialize(Variable sdk);
    }
    private final Configuration mConfig;
    private ConnectionManager connectionManager = null;
    private ProductManager productManager;
    private static Variable INSTANCE;

    /**
     * Its constructor runs synchronously inside initialize, so the Variable constructor, with
     * Realm.init, runs on the caller's thread before any async work.
     */
    private static final class VariableInitializer implements Supplier<Variable> {
        private final Variable variable;
        private final Configuration configuration;

        private VariableInitializer(Configuration config) {
            configuration = config;
            variable = new Variable(config);
        }

        private void bindServices() {
            // getPackageId needs at least one package ID in the configuration, or it throws.
            variable.productManager = new ProductManager(configuration.getApplicationContext(), configuration.getPackageId());

            // ServiceConnection callbacks arrive on the main thread, so this wait depends on
            // running on a pool thread. On the main thread it would never be released.
            CountDownLatch latch = new CountDownLatch(1);
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // connectionManager is set only for a LocalBinder, but the latch is released
                    // either way, so initialization continues with a null manager.
                    if (service instanceof ConnectionManager.LocalBinder) {
                        variable.connectionManager = ((ConnectionManager.LocalBinder) service).getManager();
                    }
                    latch.countDown();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            Intent intent = new Intent(configuration.getApplicationContext(), ConnectionManager.class);
            // In the offline-only path storeFromJson has already replaced this key with the
            // server's value.
            intent.putExtra("com.welnemex.intent.extras.api_key", configuration.deviceApiKey);
            configuration.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public Variable get() {
            if (configuration.isOfflineOnly()) {
                boolean restored = false;

                try {
                    // In this path the subscription ID is 0 and the session token is empty, so
                    // restored is true only when a record is stored under the developer token.
                    restored = configuration.restoreFromRealm();
                    JsonObject jsonObject = AuthService.authenticate("YOUR_APP_ID", configuration.developerToken);
                    configuration.storeFromJson(jsonObject);

                    bindServices();
                    return variable;
                } catch (NetworkException e) {
                    e.printStackTrace();
                    // A stored configuration lets initialization continue without the network.
                    if(!restored) return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure, such as a missing JSON field, ends with null, which
                    // initialize reports as error 9002.
                    return null;
                }
            }

            bindServices();
            return variable;
        }
    }

    private Variable(Configuration config)
    {
        mConfig = config;

        VariableUtil.setupKeys(config.getApplicationContext());
        Realm.init(config.getApplicationContext());
    }

    /**
     * Runs once per install. The first call writes the flag and removes the key packageId +
     * last_product_download, for example 42last_product_download for package 42. Later calls
     * change nothing, whatever package they pass.
     */
    private void applyFilterDatabaseNameChangeBugFix(long packageId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mConfig.getApplicationContext());
        if(!preferences.contains("filter_database_bug_fix_applied")) {
            preferences.edit()
                    .putBoolean("filter_database_bug_fix_applied", true)
                    .remove(packageId + "last_product_download")
                    .apply();
        }
    }

    public static Version getVersion() {
        return new Version("", "3.2.0", "Variable-Color-Framework");
    }

    public static void initialize(Configuration configuration, OnVariableColorInitializeListener listener, OnErrorListener<VariableException> errorListener)
    {
        // Initialization is skipped when the same non-null developer token, or the same positive
        // subscription ID, is configured, and the listener then gets the existing instance. Two
        // configurations with subscription 0 and no token always rebuild.
        if(INSTANCE != null) {
            Configuration existing = INSTANCE.getConfiguration();
            if(existing != null && ((existing.developerToken != null && existing.developerToken.equals(configuration.developerToken)) ||
                    (existing.getSubscriptionID() > 0 && existing.getSubscriptionID() == configuration.getSubscriptionID()))) {
                Log.d("Variable-SDK", "Skipping Initialization...already init'd");
                ThreadMarshaller.dispatch(() -> listener.onInitialize(INSTANCE));
                return;
            }
        }
        CompletableFuture
                .supplyAsync(new VariableInitializer(configuration))
                .thenApply(sdk -> {
                    if(sdk == null) return null;
                    sdk.applyFilterDatabaseNameChangeBugFix(configuration.getPackageId());
                    // Compaction runs only when the product manager reports that no download is
                    // required.
                    RealmManager.compactProductRealm(configuration.getPackageId(), !sdk.productManager.isDownloadRequired());
                    return sdk;
                })
                .thenAccept(sdk -> {
                    if(sdk == null) {
                        if(errorListener != null) {
                            ThreadMarshaller.dispatch(() -> errorListener.onError(new VariableException(9002, "Failed to initialize Variable SDK")));
                        }
                        return;
                    }
                    // INSTANCE changes only after a successful run, so instance() keeps returning
                    // any previous SDK until then.
                    INSTANCE = sdk;
                    ThreadMarshaller.dispatch(() -> listener.onInitialize(sdk));
                })
                .exceptionally(error -> {
                    Log.e("Variable-SDK", "initialization error", error);
                    if(errorListener != null) {
                        ThreadMarshaller.dispatch(() -> errorListener.onError(new VariableException(9002, "Failed to initialize Variable SDK", error)));
                    }
                    return null;
                });
    }

    public static Variable instance()
    {
        // Throws NullPointerException with this message until an initialize call has succeeded.
        return Objects.requireNonNull(INSTANCE, "Variable SDK instance was requested before initialized.");
    }

    /**
     * Returns the SDK configuration.
     */
    public Configuration getConfiguration()
    {
        return mConfig;
    }

    /**
     * Can return null
     */
    public ConnectionManager getConnectionManager() {
        // Set only by service binding, and only when the bound service returned a LocalBinder.
        return connectionManager;
    }

    public ProductManager getProductManager()
    {
        return productManager;
    }
}
