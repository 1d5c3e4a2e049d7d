/*
 * Exposes to JavaScript, under the name "AppReview", a show call that opens the Play in-app review
 * flow and settles a promise. show checks Play services first, then requests review info, then
 * launches the flow on the current activity. Each outcome passes through rejectPromise or
 * resolvePromise, which settle the stored promise and clear it. The promise is therefore settled
 * at most once.
 */
package com.galvedor.phoenixproject.appReview;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Objects;

public class AppReview extends ReactContextBaseJavaModule {
    private ReactApplicationContext mContext;

    public AppReview(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return "AppReview";
    }

    /**
     * Holds only the most recent call's promise. A second show before the first finishes replaces
     * it, so later callbacks settle the newer one.
     */
    private Promise pendingPromise;

    @ReactMethod
    public void show(Promise promise) {
        this.pendingPromise = promise;

        if (isGooglePlayAvailable()) {
            Log.e("isGooglePlayAvail.", "" + isGooglePlayAvailable());
            ReviewManager manager = ReviewManagerFactory.create(mContext);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Activity currentActivity = getCurrentActivity();
                    if (currentActivity == null) {
                        // Rejects with code 24 when no activity is in the foreground to host the
                        // review flow.
                        rejectPromise("24", new Error("ACTIVITY_DOES_NOT_EXIST"));
                        return;
                    }
                    Task<Void> flow = manager.launchReviewFlow(currentActivity, reviewInfo);
                    // Resolves with whether the launch task succeeded.
                    flow.addOnCompleteListener(launchTask -> resolvePromise(launchTask.isSuccessful()));
                } else {
                    // Rejects with code 23. requireNonNull throws if the failed task carries no
                    // exception.
                    rejectPromise("23", new Error(Objects.requireNonNull(task.getException()).getMessage()));
                }
            });
        } else {
            Log.e("isGooglePlayAvail.", "" + isGooglePlayAvailable());
            // Rejects with code 22 when Play services are not available.
            rejectPromise("22", new Error("GOOGLE_PLAY_NOT_AVAILABLE"));
        }
    }

    private void rejectPromise(String code, Error error) {
        if (this.pendingPromise != null) {
            this.pendingPromise.reject(code, error);
            this.pendingPromise = null;
        }
    }

    private void resolvePromise(boolean isSuccess) {
        if (this.pendingPromise != null) {
            this.pendingPromise.resolve(isSuccess);
            this.pendingPromise = null;
        }
    }

    private boolean isGooglePlayAvailable() {
        GoogleApiAvailabilityLight googleAPI = GoogleApiAvailabilityLight.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mContext);
        // Any status other than SUCCESS, such as missing or outdated services, counts as
        // unavailable.
        return result == ConnectionResult.SUCCESS;
    }
}
