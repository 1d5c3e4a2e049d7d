/*
 * Realm-persisted record describing one instrument, with the serial number as its primary key. It
 * holds the model and batch identifiers, a timestamp and revision, several SDK keys, a session
 * token, and package and subscription IDs. The methods are plain field accessors. Because the
 * class extends RealmObject, calling a setter on a managed instance requires an open Realm write
 * transaction, while a detached copy can be changed freely.
 */
package com.welnemex;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

public class InstrumentRecord extends RealmObject  {

    @PrimaryKey
    String serialNumber;
    String modelNumber;
    String nativeBatch;
    String batchId;
    long timestamp;
    /**
     * Unlike the other package-private fields, revision is public, so code outside this package
     * can read or write it without the accessors.
     */
    public long revision;
    // SDK keys, stored by Configuration; the developer token is queried as "api_key".
    @RealmField(name = "api_key")
    String developerToken;
    String deviceApiKey;
    String platformKey;
    String sessionToken;
    /**
     * Package and subscription IDs are primitive longs, so an unset value reads as 0, not null.
     */
    long packageId;
    long subscriptionId;

    /**
     * The value is written to the column persisted as "api_key", not to a column named after the
     * field.
     */
    public void setDeveloperToken(String developerToken) {
        this.developerToken = developerToken;
    }

    public String getDeviceApiKey() {
        return deviceApiKey;
    }

    public void setDeviceApiKey(String deviceApiKey) {
        this.deviceApiKey = deviceApiKey;
    }

    public String getPlatformKey() {
        return platformKey;
    }

    public void setPlatformKey(String platformKey) {
        this.platformKey = platformKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public long getPackageId() {
        return packageId;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setNativeBatch(String nativeBatch) {
        this.nativeBatch = nativeBatch;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getRevision() {
        return revision;
    }

    public String getNativeBatch() {
        return nativeBatch;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

}
