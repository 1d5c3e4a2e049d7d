/*
 * Drives the app's native modules under Robolectric through a ReactHost built from ContainerApp's
 * packages, with the host's output lines collected in lines. Each test sends a module method call
 * with JSON arguments, waits for it to finish, and reads the last line as a JSON object holding
 * either resolve or reject. Side effects are checked through the package manager and Robolectric
 * shadows.
 */
package com.galvedor.phoenixproject;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.facebook.react.host.ReactHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's modules as the JavaScript side reaches them through ContainerApp's packages. */
@RunWith(RobolectricTestRunner.class)
public class ContainerAppTest {
    private static final String PACKAGE = "com.galvedor.phoenixproject";
    private final ContainerApp app = (ContainerApp) RuntimeEnvironment.getApplication();
    private final List<String> lines = new ArrayList<>();
    /**
     * lines::add makes the host append each output line here. JUnit creates a fresh instance for
     * each test method, so every test gets its own host and its own list.
     */
    private final ReactHost host = new ReactHost(app, app.getPackages(), lines::add);

    @After
    public void close() {
        host.close();
    }

    private JsonObject call(String module, String method, String args) throws InterruptedException {
        // The call waits at most 10,000 ms and the test fails on timeout. Arguments are written
        // with single quotes and converted to double quotes before sending.
        assertTrue(host.await(host.call(module, method, args == null ? null : args.replace('\'', '"')), 10_000));
        return JsonParser.parseString(lines.get(lines.size() - 1)).getAsJsonObject();
    }

    private int aliasState(String alias) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(PACKAGE, PACKAGE + "." + alias));
    }

    @Test
    public void changeIconKeepsOneAliasEnabled() throws Exception {
        // The lowercase name 'vivida' selects the alias Vivida. Afterwards every other listed
        // alias is disabled, so exactly one stays enabled.
        assertEquals("vivida", call("IconChanger", "changeIcon", "['vivida']").get("resolve").getAsString());
        for (String alias : new String[]{"Default", "TrueColour", "JotunPowder", "BetekFilliBoya"})
            assertEquals(alias, COMPONENT_ENABLED_STATE_DISABLED, aliasState(alias));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, aliasState("Vivida"));

        // An unknown name still resolves with itself as the result, but the enabled alias falls
        // back to Default.
        assertEquals("unknown", call("IconChanger", "changeIcon", "['unknown']").get("resolve").getAsString());
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, aliasState("Default"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, aliasState("Vivida"));

        // A null name is rejected with code "Error" instead of resolving.
        assertEquals("Error", call("IconChanger", "changeIcon", "[null]").getAsJsonObject("reject").get("code").getAsString());
    }

    @Test
    public void reviewRejectsWithoutPlayServices() throws Exception {
        // Without Play services under Robolectric, the review module rejects; the test pins code
        // "22" and its message.
        JsonObject reject = call("AppReview", "show", null).getAsJsonObject("reject");
        assertEquals("22", reject.get("code").getAsString());
        assertEquals("GOOGLE_PLAY_NOT_AVAILABLE", reject.get("message").getAsString());
    }

    @Test
    public void intentLauncherStartsTheDescribedIntent() throws Exception {
        // MainActivity is built and started first, and its shadow later yields the intent that the
        // module started.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The extras keep their JSON types: 3 becomes an int extra, 1.5 a double, "t" a string and
        // true a boolean.
        assertTrue(call("IntentLauncher", "startActivity", "[{'action':'android.intent.action.VIEW','data':'https://cdn.example/a',"
                + "'packageName':'" + PACKAGE + "','className':'" + PACKAGE + ".MainActivity','extras':{'n':3,'x':1.5,'s':'t','on':true}}]").has("resolve"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://cdn.example/a"), started.getData());
        assertEquals(new ComponentName(PACKAGE, PACKAGE + ".MainActivity"), started.getComponent());
        assertEquals(3, started.getIntExtra("n", 0));
        assertEquals(1.5, started.getDoubleExtra("x", 0), 0);
        assertEquals("t", started.getStringExtra("s"));
        assertTrue(started.getBooleanExtra("on", false));

        // An action that no activity handles is rejected with ACTIVITY_NOT_FOUND instead of
        // throwing.
        JsonObject reject = call("IntentLauncher", "startActivity", "[{'action':'com.example.NOTHING'}]").getAsJsonObject("reject");
        assertEquals("ACTIVITY_NOT_FOUND", reject.get("code").getAsString());
    }

    /** Robolectric registers manifest receivers by action only, so the broadcast is resolved as Android does it. */
    @Test
    public void upgradeReceiverLogsTheReplacedPackage() throws Exception {
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + PACKAGE));
        // The receiver is found only when the intent carries the package data; the assertion after
        // next shows that without the data nothing resolves.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(replaced, 0);
        assertEquals(1, receivers.size());
        assertEquals(AppUpgradeReceiver.class.getName(), receivers.get(0).activityInfo.name);
        assertTrue(app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_PACKAGE_REPLACED), 0).isEmpty());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getConstructor().newInstance()).onReceive(app, replaced);
        // The receiver logs the intent's data string under the tag "icon changer".
        assertTrue(ShadowLog.getLogsForTag("icon changer").stream().anyMatch(log -> log.msg.equals("package:" + PACKAGE)));
    }
}
