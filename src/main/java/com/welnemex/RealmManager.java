/*
 * Builds Realm configurations for three kinds of store: an encrypted device file holding
 * calibration classes, an encrypted sdk.realm holding InstrumentRecord, and one unencrypted file
 * per product package. Each store is limited to its own library module of classes. All three share
 * schema version 8 and one migration. The device and per-package configurations are cached in
 * static fields, while the SDK configuration is built anew on each call.
 */
package com.welnemex;

import android.util.Log;

import com.welnemex.bluetooth.CalibrationBatch;
import com.welnemex.bluetooth.CalibrationData;
import com.welnemex.product.ProductImage;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SpectralColor;
import com.welnemex.search.OfflineProduct;
import com.welnemex.search.RealmBatchedLab;
import com.welnemex.util.VariableUtil;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RealmManager
{
    /**
     * Keyed by package ID and filled lazily by getProductConfiguration.
     */
    private static final Map<Long, RealmConfiguration> productConfigurations = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    final static class SchemaMigration implements RealmMigration
    {
        /**
         * Ignores both version numbers and inspects the schema instead. Each step runs only where
         * its table or field is missing, which lets one migration serve all three stores.
         */
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion)
        {
            RealmObjectSchema schema = realm.getSchema().get("ConfigurationInfo");

            // A file without a ConfigurationInfo table skips this step, and a table that already
            // has e is left alone.
            if(schema != null && !schema.hasField("e"))
            {
                schema.addField("e", long.class);
            }

            // Renames legacy tables to the names in RealmTableNames and keeps their rows; a file
            // already using the new names skips each rename.
            if(realm.getSchema().contains("OfflineSpectralColor")) {
                realm.getSchema().rename("OfflineSpectralColor", RealmTableNames.spectrumTable);
            }

            if(realm.getSchema().contains("OfflineBatchedLabColor")) {
                realm.getSchema().rename("OfflineBatchedLabColor", RealmTableNames.batchedLabTable);
            }

            if(realm.getSchema().contains("LocalProductDetail")) {
                realm.getSchema().rename("LocalProductDetail", RealmTableNames.offlineProductTable);
            }

            if(realm.getSchema().contains("LocalProductAttribute")) {
                realm.getSchema().rename("LocalProductAttribute", RealmTableNames.productKvTable);
            }

            if(realm.getSchema().contains("LocalProductImage")) {
                realm.getSchema().rename("LocalProductImage", RealmTableNames.productImageTable);
            }

            // Older module tables gain the two fields added later, and existing rows get default
            // values.
            if(realm.getSchema().contains("__ChromaModuleInfo")) {
                RealmObjectSchema module = realm.getSchema().get("__ChromaModuleInfo");

                if(!module.hasField("lastUpdatedAt"))
                    module.addField("lastUpdatedAt", long.class);

                if(!module.hasField("spectroDeviceJSON"))
                    module.addField("spectroDeviceJSON", String.class);
            }
        }
    }

    public static RealmConfiguration getDefaultConfiguration() {
        // Built on first use and reused afterwards.
        if(defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder()
                    .name("deviceConfiguration.dat")
                    .encryptionKey(VariableUtil.getRealmKey())
                    .modules(new DeviceRealmModule())
                    .migration(new SchemaMigration())
                    .schemaVersion(8)
                    .build();
        }
        return defaultConfiguration;
    }

    @RealmModule(library = true, classes = {InstrumentRecord.class})
    public static class SdkRealmModule {

    }

    @RealmModule(library = true, classes = {
            SpectralColor.class,
            OfflineProduct.class,
            ProductImage.class,
            RealmBatchedLab.class,
            ProductKeyValue.class
    })
    private final static class ProductRealmModule {}

    @RealmModule(library = true, classes = {
            CalibrationData.class,
            CalibrationBatch.class
    })
    public static class DeviceRealmModule {}

    public static RealmConfiguration getProductConfiguration(long packageId) {
        // Example: package 42 maps to the file 42.realm, and a second call for 42 returns the
        // cached configuration.
        if(productConfigurations.containsKey(packageId)) {
            return productConfigurations.get(packageId);
        }
        // Unlike the other two stores, product files have no encryption key. compactOnLaunch lets
        // Realm shrink the file when it is first opened.
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .name(getProductRealmFileName(packageId))
                .schemaVersion(8)
                .modules(new ProductRealmModule())
                .migration(new SchemaMigration())
                .compactOnLaunch()
                .build();
        productConfigurations.put(packageId, configuration);
        return configuration;
    }

    public static void compactProductRealm(long packageId, boolean compact)
    {
        // Does nothing when compact is false; Variable passes true only when no product download
        // is required.
        if(compact) {
            RealmConfiguration configuration = getProductConfiguration(packageId);
            long start = System.currentTimeMillis();
            Realm.compactRealm(configuration);
            long diff = System.currentTimeMillis() - start;
            Log.d("Variable-SDK","compactingRealm took " + diff + " ms");
            // Opens the compacted file and reads one product. An exception from the open or the
            // query is printed and not passed to the caller.
            try (Realm realm = Realm.getInstance(getProductConfiguration(packageId))) {
                realm.where(OfflineProduct.class).findFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new configuration on every call rather than caching one.
     */
    static RealmConfiguration getSdkConfiguration() {
        return new RealmConfiguration.Builder()
                .name("sdk.realm")
                .schemaVersion(8)
                .encryptionKey(VariableUtil.getRealmKey())
                .modules(new SdkRealmModule())
                .migration(new SchemaMigration())
                .compactOnLaunch()
                .build();
    }

    public static File getProductRealmFile(long packageId) {
        // Depends on Variable.instance(), so it throws before the SDK is initialized.
        File dir = Variable.instance().getConfiguration().getApplicationContext().getFilesDir();
        return new File(dir, getProductRealmFileName(packageId));
    }

    public static String getProductRealmFileName(long packageId) {
        return String.format("%s.realm", packageId);
    }

    /**
     * These are the current table names, used as rename targets by the migration.
     */
    public static abstract class RealmTableNames {
        public static final String spectrumTable = "VRLMSpectrum";
        public static final String batchedLabTable = "VRLMBatchedLab";
        public static final String offlineProductTable = "VRLMOfflineProduct";
        public static final String productKvTable = "VRLMProductKV";
        public static final String productImageTable = "VRLMProductImage";
    }
}
