// Stand-in for React Native's JavaScript side (its runtime is not served): starts the app under Robolectric and
// plays the calls of a calls file (-Dcalls=path; -Dcalls=- reads standard input, which works outside surefire, e.g.
// under JUnitCore) to ContainerApp's modules, one JSON line per resolve, reject, event or error on standard output.
// Run: mvn -q test -Dtest=HostRunner -Dcalls=calls.txt
// A line: module method [JSON arguments], e.g.  IconChanger changeIcon ["vivida"]   (# starts a comment).
// Each call is awaited (its promise settled, up to -DcallTimeout seconds, 30 by default) before the next line.
// Its name matches none of surefire's default includes, so the normal test run skips it.
package com.facebook.react.host;

import com.galvedor.phoenixproject.ContainerApp;
import com.galvedor.phoenixproject.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("Give -Dcalls=FILE (or -Dcalls=- for standard input)");
        long timeoutMs = Long.getLong("callTimeout", 30) * 1000;
        PrintStream stdout = System.out;
        standin.server.ProductStandIn.start(); // the vendor server stand-in with its product hosts
        standin.server.CalibrationStandIn.install(); // and its calibration repository
        System.setProperty("robolectric.bindRealServices", "true"); // the SDK binds its services as on a phone
        ContainerApp app = (ContainerApp) RuntimeEnvironment.getApplication();
        try (ReactHost host = new ReactHost(app, app.getPackages(), stdout::println);
             BufferedReader in = calls.equals("-") ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                     : new BufferedReader(new FileReader(calls, StandardCharsets.UTF_8))) {
            // The app's activity is up, as when JavaScript runs; the modules see it as the current activity.
            Robolectric.buildActivity(MainActivity.class).setup();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\s+", 3);
                host.await(host.call(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : null), timeoutMs);
            }
        }
    }
}
