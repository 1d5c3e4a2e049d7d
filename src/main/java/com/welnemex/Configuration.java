/*
 * Holds the SDK's keys and its package IDs. The nested Builder writes straight into one shared
 * instance, and create rejects a configuration with no key at all. storeFromJson copies keys from
 * a JSON object into the fields and saves them as an InstrumentRecord in the SDK realm.
 * restoreFromRealm reads such a record back or saves the given keys. Package IDs keep their order
 * without duplicates, and the head of the list is the package that getPackageId reports.
 */
package com.welnemex;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Objects;

public class Configuration
{
    private Context applicationContext;

    String developerToken;
    private String sessionToken;
    String deviceApiKey;

    /**
     * Kept free of duplicates by addPackageID. getPackageId reads its head, and getPackageIDS
     * returns this list itself.
     */
    private final LinkedList<Long> packageIds = new LinkedList<>();

    private String platformKey;
    private boolean offlineOnly;
    private long subscriptionId;

    /**
     * Gson's get returns null for a missing key, so getAsString then throws. Each key read below
     * must therefore be present.
     */
    void storeFromJson(JsonObject jsonObject) {

        InstrumentRecord record = new InstrumentRecord();
        record.setDeveloperToken(developerToken);

        deviceApiKey = jsonObject.get("b2_access_key").getAsString();
        record.setDeviceApiKey(deviceApiKey);

        platformKey = jsonObject.get("platform_id").getAsString();
        record.setPlatformKey(platformKey);

        sessionToken = jsonObject.get("session_token").getAsString();
        record.setSessionToken(sessionToken);

        addPackageID(jsonObject.get("package_id").getAsLong());
        record.setPackageId(jsonObject.get("package_id").getAsLong());

        subscriptionId = jsonObject.get("subscription_id").getAsLong();
        record.setSubscriptionId(subscriptionId);

        // The realm write runs last, so a missing or malformed value leaves the realm untouched,
        // although fields assigned above may already have changed.
        try (Realm realm = Realm.getInstance(RealmManager.getSdkConfiguration())) {
            realm.executeTransaction(transactionRealm -> {
                transactionRealm.insertOrUpdate(record);
            });
        }
    }

    /**
     * With a developer token, loads the stored record saved under it, overwrites the keys and adds
     * its package ID. Without one, saves the directly given keys, but only when all four are set.
     * Returns false when neither case applies or anything throws.
     */
    boolean restoreFromRealm() {

        RealmConfiguration config = RealmManager.getSdkConfiguration();
        try {
            try (Realm realm = Realm.getInstance(config)) {

                if (!TextUtils.isEmpty(developerToken)) {
                    // Matches the record whose api_key field equals the developer token; findFirst
                    // returns null when none does.
                    InstrumentRecord record = realm.where(InstrumentRecord.class).equalTo("api_key", developerToken).findFirst();
                    if (record != null) {
                        deviceApiKey = record.getDeviceApiKey();
                        platformKey = record.getPlatformKey();
                        sessionToken = record.getSessionToken();
                        subscriptionId = record.getSubscriptionId();
                        // The stored ID joins any IDs set through the Builder, or moves to the end
                        // if it is already present.
                        addPackageID(record.getPackageId());
                    } else {
                        return false;
                    }
                } else if (subscriptionId > 0
                        && !TextUtils.isEmpty(sessionToken)
                        && !TextUtils.isEmpty(deviceApiKey)
                        && !TextUtils.isEmpty(platformKey)) {

                    InstrumentRecord record = new InstrumentRecord();
                    record.setDeviceApiKey(deviceApiKey);
                    record.setPlatformKey(platformKey);
                    record.setSessionToken(sessionToken);
                    record.setSubscriptionId(subscriptionId);

                    realm.executeTransaction(transactionRealm -> {
                        transactionRealm.insertOrUpdate(record);
                    });
                } else {
                    return false;
                }
            }
        } catch (Throwable t) {
            // Catching Throwable turns any Realm failure, errors included, into a false result
            // rather than an exception for the caller.
            t.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Removing first keeps each ID once and moves a repeated ID to the end. Example: adding 5, 7,
     * then 5 leaves [7, 5], so getPackageId returns 7.
     */
    public void addPackageID(Long packageId) {
        packageIds.remove(packageId);
        packageIds.add(packageId);
    }

    boolean isOfflineOnly() {
        return offlineOnly;
    }

    public final static class Builder
    {
        /**
         * Every setter writes into this one object and create returns it, so each create call on a
         * builder returns the same instance.
         */
        private final  Configuration configuration = new Configuration();

        public Builder(Context context) {
            configuration.applicationContext = context.getApplicationContext();
        }

        public Configuration create() {
            // Throws only when all four keys are empty; a developer token alone passes.
            if(TextUtils.isEmpty(configuration.developerToken) &&
                    TextUtils.isEmpty(configuration.deviceApiKey) &&
                    TextUtils.isEmpty(configuration.platformKey) &&
                    TextUtils.isEmpty(configuration.sessionToken))
                throw new IllegalArgumentException("Invalid Configuration please specify a key");

            // Example: with only a developer token set, the subscription ID is 0 and there is no
            // session token, so offlineOnly is true. The flag is computed once, here, and does not
            // change when restore or storeFromJson later update these fields.
            configuration.offlineOnly = configuration.subscriptionId == 0 && TextUtils.isEmpty(configuration.sessionToken);

            return configuration;
        }

        public Builder setDeveloperToken(String developerToken) {
            configuration.developerToken = developerToken;
            return this;
        }

        public Builder setDeviceApiKey(String deviceApiKey) {
            configuration.deviceApiKey = deviceApiKey;
            return this;
        }

        public Builder setPackageID(long packageID) {
            configuration.addPackageID(packageID);
            return this;
        }

        public Builder setPlatformKey(String platformKey) {
            configuration.platformKey = platformKey;
            return this;
        }

        public Builder setSessionToken(String sessionToken) {
            configuration.sessionToken = sessionToken;
            return this;
        }

        public Builder setSubscriptionID(long subscriptionId) {
            configuration.subscriptionId = subscriptionId;
            return this;
        }
    }

    public Context getApplicationContext() {
        // Throws NullPointerException for a configuration not built through the Builder, where no
        // context was set.
        return Objects.requireNonNull(applicationContext);
    }

    public Collection<Long> getPackageIDS()
    {
        return packageIds;
    }

    public long getPackageId()
    {
        // LinkedList.getFirst throws NoSuchElementException when no package ID was ever added.
        return packageIds.getFirst();
    }

    public String getPlatformKey()
    {
        return platformKey;
    }

    public String getSessionToken()
    {
        return sessionToken;
    }

    public long getSubscriptionID() {
        return subscriptionId;
    }
}
