/*
 * Realm object of one correction batch, keyed by its batch name. The payload is stored as JSON
 * text and parsed again on every read. The target batch ids are stored as a Realm list.
 */
package com.welnemex.bluetooth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Device realm record of one correction batch: the curves ("uANN", "aANN") that map readings of
 * the source batch's devices onto the batches named in batchIds, in that order.
 */
public class CalibrationBatch extends RealmObject {
    /**
     * The batch name is the primary key, so storing the same batch again replaces the earlier
     * record.
     */
    @PrimaryKey
    String batch;
    String sourceBatch;
    String payload;
    RealmList<String> batchIds;

    public JsonObject getPayload() {
        return JsonParser.parseString(payload).getAsJsonObject();
    }

    public String[] getBatchIds() {
        // A missing list gives an empty array rather than null.
        return batchIds == null ? new String[0] : batchIds.toArray(new String[0]);
    }
}
