/*
 * Exposes the SDK to JavaScript as the React Native module VariableColor, where each method
 * settles a Promise. start builds a Configuration from its argument map and initializes the SDK.
 * The other methods download product packages, load and change filter sets through FilterManager,
 * search products and recompute color scans. Results are converted to bridge maps by JSONUtility
 * or ProductSerializer, and a failed future rejects its promise through reject. The static
 * variable field is set by start and read by isDownloadRequired, so that method needs a prior
 * successful start.
 */
package com.welnemex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.color.ColorScan;
import com.welnemex.json.ProductSerializer;
import com.welnemex.search.ProductManager;
import com.welnemex.search.ProductSearch;
import com.welnemex.util.CancelableTask;

import java.util.Objects;

public class VariableColorModule extends ReactContextBaseJavaModule {
    public static final String TAG = "Variable-SDK";
    private static final boolean D = false;
    /**
     * Static, so it is shared by all module instances, and null until start succeeds.
     */
    static Variable variable;
    /**
     * Only the latest download is kept, so cancelDownload reaches only that one.
     */
    private CancelableTask downloadTask;

    public VariableColorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "VariableColor";
    }

    @ReactMethod
    public void start(ReadableMap args, Promise promise) {
        // Each key is optional. IDs arrive here as numbers read with getInt, whereas FilterManager
        // reads them as strings.
        Configuration.Builder builder = new Configuration.Builder(getReactApplicationContext());
        if (args.hasKey("developer_key")) {
            builder.setDeveloperToken(args.getString("developer_key"));
        }
        if(args.hasKey("device_api_key")) {
            builder.setDeviceApiKey(args.getString("device_api_key"));
        }
        if(args.hasKey("session_token")) {
            builder.setSessionToken(args.getString("session_token"));
        }
        if(args.hasKey("subscription_id")) {
            builder.setSubscriptionID(args.getInt("subscription_id"));
        }
        if(args.hasKey("platform_id")) {
            builder.setPlatformKey(args.getString("platform_id"));
        }
        if(args.hasKey("package_id")) {
            builder.setPackageID(args.getInt("package_id"));
        }

        // create throws IllegalArgumentException here, before the promise is settled, when none of
        // developer_key, device_api_key, platform_id or session_token is given.
        Variable.initialize(builder.create(),
            variable -> {
                VariableColorModule.variable = variable;
                // start resolves only after the inspirations set loads, and rejects when it fails.
                // has_inspirations is true when that set has any available key.
                FilterManager.instance().fetchFilterSet(true, null).thenAccept(filterSet -> {
                    boolean hasInspirations = filterSet.getAvailableKeys().size() > 0;
                    WritableMap map = Arguments.createMap();
                    map.putBoolean("has_inspirations", hasInspirations);
                    promise.resolve(map);
                }).exceptionally(error -> reject(promise, error));
            }, (error) -> {
                // Rejects with the VariableException from initialization, which uses code 9002.
                promise.reject(error);
            });
    }


    @ReactMethod
    public void download(ReadableMap args, Promise promise) {
        // package_id is a string here, and Long.parseLong throws on non-numeric input.
        String packageId = Objects.requireNonNull(args.getString("package_id"), "expected package_id parameter");
        // Uses a new ProductManager for the given package rather than the SDK's own, so any
        // package ID can be downloaded.
        downloadTask = new ProductManager(getReactApplicationContext(), Long.parseLong(packageId)).download(new ProductManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                WritableMap map = Arguments.createMap();
                map.putInt("progress", progress);
                // Each progress value is forwarded as a productDownloadDidUpdate event with a
                // progress field.
                Utility.sendEvent(getReactApplicationContext(), "productDownloadDidUpdate", map);
            }

            @Override
            public void onComplete(boolean success) {
                // The reference is cleared on completion so that a later cancelDownload does
                // nothing.
                downloadTask = null;
                if(success) promise.resolve(null);
            }
        }, promise::reject);
    }

    @ReactMethod
    public void cancelDownload() {
        if(downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    @ReactMethod
    public void isDownloadRequired(ReadableMap args, Promise promise) {
        String packageId = Objects.requireNonNull(args.getString("package_id"), "expected package_id parameter");
        long pId = Long.parseLong(packageId);
        // Adds the ID to the shared configuration's list while the first ID stays first. Example:
        // the list [5] plus a call with 7 gives [5, 7], so getPackageId still returns 5.
        variable.getConfiguration().addPackageID(pId);
        ProductManager manager = new ProductManager(getReactApplicationContext(), pId);
        WritableMap map = Arguments.createMap();
        map.putBoolean("should_update", manager.isDownloadRequired());
        promise.resolve(map);
    }

    @ReactMethod
    public void fetchProductsFilterSet(ReadableMap config, Promise promise) {
        // The config map may carry online_mode, subscription_id and package_id, which
        // fetchFilterSet reads.
        FilterManager.instance().fetchFilterSet(false, config).thenAccept(filterSet -> {
            promise.resolve(JSONUtility.convert(filterSet));
        }).exceptionally(error -> reject(promise, error));
    }

    @ReactMethod
    public void fetchInspirationsFilterSet(Promise promise) {
        // Passes no config map, so the inspirations set always prefers online.
        FilterManager.instance().fetchFilterSet(true, null).thenAccept(filterSet -> promise.resolve(JSONUtility.convert(filterSet))).exceptionally(error -> reject(promise, error));
    }

    @ReactMethod
    public void selectFilter(ReadableMap targetFilter, ReadableMap filterSetMap, Promise promise) {
        FilterManager.instance().performFilterOperation(targetFilter, filterSetMap, true)
                .thenAccept(filterSet -> promise.resolve(JSONUtility.convert(filterSet)))
                .exceptionally(error -> reject(promise, error));
    }

    @ReactMethod
    public void deselectFilter(ReadableMap targetFilter, ReadableMap filterSetMap, Promise promise) {
        FilterManager.instance().performFilterOperation(targetFilter, filterSetMap, false)
                .thenAccept(filterSet -> {
                    // Once the last inspirations filter is removed, the promise resolves with a
                    // freshly fetched inspirations set instead of the emptied one.
                    if(filterSetMap.getBoolean("isInspirationsFilterSet") && filterSet.getSelectedFilters().isEmpty()) {
                        fetchInspirationsFilterSet(promise);
                    } else {
                        promise.resolve(JSONUtility.convert(filterSet));
                    }
                })
                .exceptionally(error -> reject(promise, error));
    }

    @ReactMethod
    public void search(ReadableMap queryMap, Promise promise) {
        // A failure at any stage, whether parsing, searching or serializing, skips the rest and
        // rejects.
        JSONUtility.parseSearchParams(queryMap)
                .thenApply(searchParams -> ProductSearch.execute(searchParams))
                .thenApply(result -> ProductSerializer.serialize(result))
                .thenAccept(responseMap -> promise.resolve(responseMap))
                .exceptionally(error -> reject(promise, error));
    }

    @ReactMethod
    public void recompute(ReadableMap args, Promise promise) {
        String serial = args.getString("serial");
        String model = args.getString("model");
        ReadableArray arr = args.getArray("raw_colors");
        // Copies raw_colors into a double array in the same order.
        double[] raw = new double[arr.size()];
        for(int i = 0; i < arr.size(); i++) {
            raw[i] = arr.getDouble(i);
        }
        ColorScan.calculate(serial, model, raw, scan -> {
            promise.resolve(JSONUtility.convert(scan.toMap()));
        }, error -> {
            // The numeric error code is sent as a string, since Promise.reject takes a string
            // code.
            promise.reject(String.valueOf(error.getCode()), error.getMessage());
        });
    }

    /** For exceptionally: a failed future rejects the promise. */
    private static Void reject(Promise promise, Throwable error) {
        promise.reject(error);
        // Returns null because exceptionally needs a value of the stage's type, which is Void
        // here.
        return null;
    }

    /**
     * Present for JavaScript event emitters that call addListener and removeListeners; no listener
     * state is kept.
     */
    @ReactMethod
    public void addListener(String eventName) {
        // Intentionally empty.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Intentionally empty.
    }
}
