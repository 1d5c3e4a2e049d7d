/*
 * Runs CapDetectorManager against an Instrument connected through InstrumentBench.
 * fetchReferenceValues takes a reference rapid scan, and each detect compares a new scan with it
 * and hands true or false to a callback. The calls must come in that order. The test covers an
 * unchanged sample, a moved sample and a device the reference did not come from.
 */
package com.welnemex.controllers;

import static org.junit.Assert.assertEquals;

import com.welnemex.bluetooth.InstrumentBench;
import com.welnemex.therma.events.bluetooth.RapidScanEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.instrument.Instrument;

@RunWith(RobolectricTestRunner.class)
public class CapDetectorManagerTest extends InstrumentBench {
    /** Counts rapid scans after the detector has handled them (same background thread, registered later). */
    public static final class Handled {
        final AtomicInteger scans = new AtomicInteger();

        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void onEvent(RapidScanEvent event) {
            scans.incrementAndGet();
        }
    }

    @Test
    public void detectMatchesTheReferenceScanOnlyWhileTheSampleStaysTheSame() throws Exception {
        // Only muse is connected below; other never gets a link.
        Instrument muse = new Instrument("ColorMuse", "CM40020", Instrument.COLOR_MUSE, "4.0", -50);
        Instrument other = new Instrument("ColorMuse", "CM40021", Instrument.COLOR_MUSE, "4.0", -60);
        connect(muse);
        CapDetectorManager detector = new CapDetectorManager();
        Handled handled = new Handled();
        EventBus.getDefault().register(handled);
        detector.fetchReferenceValues(muse.device());
        await(() -> handled.scans.get() == 1);

        // Reset to null after each check so the next await waits for the new callback instead of
        // seeing the old answer.
        AtomicReference<Boolean> result = new AtomicReference<>();
        detector.detect(muse.device(), result::set);
        await(() -> result.get() != null);
        // The instrument still sits on the white tile it starts on, so the scan matches the
        // reference.
        assertEquals(true, result.getAndSet(null));

        // A Lab of 60, 10, 10 changes the light counts of the rapid scan, so the comparison fails.
        muse.place(60, 10, 10);
        detector.detect(muse.device(), result::set);
        await(() -> result.get() != null);
        assertEquals(false, result.getAndSet(null));

        // Only the device the reference came from is compared.
        detector.detect(other.device(), result::set);
        // No await: this answer is expected before detect returns.
        assertEquals(false, result.getAndSet(null));
        // That cleared the reference, so the reference device is not compared with a missing one.
        detector.detect(muse.device(), result::set);
        await(() -> result.get() != null);
        assertEquals(false, result.get());
    }
}
