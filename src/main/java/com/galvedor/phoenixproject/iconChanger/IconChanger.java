/*
 * Exposes to JavaScript a changeIcon call that chooses which of five activity aliases under the
 * app's package is enabled. changeIcon maps the suffix to one alias and enables it through
 * enableActivityAlias. It then disables the other four through disableActivityAlias. Both helpers
 * build the component name under the fixed packageName and use the PackageManager taken from the
 * shared reactContext. The result reaches JavaScript only through the promise: resolved with the
 * suffix, or rejected on any exception.
 */
package com.galvedor.phoenixproject.iconChanger;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class IconChanger extends ReactContextBaseJavaModule {
    /**
     * Serves as the component's package and as the prefix of every alias class name; it is fixed
     * here, not read from the context.
     */
    private final String packageName = "com.galvedor.phoenixproject";
    /**
     * Kept so changeIcon can fetch the PackageManager at call time.
     */
    private final ReactApplicationContext reactContext;

    public IconChanger(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    private void enableActivityAlias(String aliasName, PackageManager pm) {
        // Alias names resolve under the fixed package, e.g. "TrueColour" becomes
        // "com.galvedor.phoenixproject.TrueColour". An undeclared name makes the package manager throw,
        // which changeIcon turns into a rejection.
        String fullAliasName = packageName + "." + aliasName;
        pm.setComponentEnabledSetting(
                new ComponentName(packageName, fullAliasName),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Builds the same full name as enableActivityAlias but sets the disabled state; DONT_KILL_APP
     * asks the system not to stop the running app for the change.
     */
    private void disableActivityAlias(String aliasName, PackageManager pm) {
        String fullAliasName = packageName + "." + aliasName;
        pm.setComponentEnabledSetting(
                new ComponentName(packageName, fullAliasName),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @ReactMethod
    public void changeIcon(String suffix, Promise promise) {
        try {
            PackageManager pm = reactContext.getPackageManager();

            // A null suffix makes the string switch throw NullPointerException, which the catch
            // turns into a rejection. Each branch enables its alias before disabling the other
            // four, so when all five calls succeed exactly one alias is left enabled. If a call
            // throws partway, the earlier calls stay in effect.
            switch (suffix) {
                case "true_colour":
                    enableActivityAlias("TrueColour", pm);
                    disableActivityAlias("Vivida", pm);
                    disableActivityAlias("JotunPowder", pm);
                    disableActivityAlias("BetekFilliBoya", pm);
                    disableActivityAlias("Default", pm);
                    break;

                case "vivida":
                    enableActivityAlias("Vivida", pm);
                    disableActivityAlias("TrueColour", pm);
                    disableActivityAlias("JotunPowder", pm);
                    disableActivityAlias("BetekFilliBoya", pm);
                    disableActivityAlias("Default", pm);
                    break;

                case "jotun_powder":
                    enableActivityAlias("JotunPowder", pm);
                    disableActivityAlias("Vivida", pm);
                    disableActivityAlias("TrueColour", pm);
                    disableActivityAlias("BetekFilliBoya", pm);
                    disableActivityAlias("Default", pm);
                    break;

                case "betek_filli_boya":
                    enableActivityAlias("BetekFilliBoya", pm);
                    disableActivityAlias("Vivida", pm);
                    disableActivityAlias("TrueColour", pm);
                    disableActivityAlias("JotunPowder", pm);
                    disableActivityAlias("Default", pm);
                    break;

                // Any unmatched suffix, such as "blue" or "", lands here and enables Default.
                default:
                    enableActivityAlias("Default", pm);
                    disableActivityAlias("Vivida", pm);
                    disableActivityAlias("TrueColour", pm);
                    disableActivityAlias("JotunPowder", pm);
                    disableActivityAlias("BetekFilliBoya", pm);
                    break;
            }

            // Resolves with the suffix as passed, not the alias applied: "blue" resolves "blue"
            // even though Default was enabled.
            promise.resolve(suffix);
        } catch (Exception e) {
            // Every failure, null suffix included, rejects with the same "Error" code, and the
            // exception is attached.
            promise.reject("Error", e);
        }
    }

    @Override
    public String getName() {
        // This string is the key JavaScript uses to find the module among React Native's native
        // modules.
        return "IconChanger";
    }
}
