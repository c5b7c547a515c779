/*
 * Feeds CVT data page replies into Cvtz50Fragment.Sample and checks the fields it decodes.
 * liveAnswer takes the first 2101 reply from a stub file. sample and paged build a Sample from a
 * Hashtable of page replies, with every other constructor argument blank or zero. Most tests make
 * variants of the live answer by plain text replacement of particular frame bytes, so they depend
 * on the stub file's exact spacing and frame labels. The Robolectric runner is used because each
 * Sample is an inner instance of a real Cvtz50Fragment.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

/** One CVT data page (2101) through Cvtz50Fragment.Sample, built as ObdSession.handleReply builds it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SampleTest {

    /** The first 2101 answer of stubs/elm327/cvt-live.txt, as handleReply cleans it (\r to spaces). */
    static String liveAnswer() throws Exception {
        // The path is relative to the working directory, and the first line starting with "2101
        // =>" wins.
        for (String line : Files.readAllLines(Paths.get("stubs/elm327/cvt-live.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("2101 =>")) {
                // Keeps the text after "=>" up to the first "|", trims it, and turns each literal
                // two-character backslash-r sequence in the stub text into a space.
                return line.substring(line.indexOf("=>") + 2).split("\\|")[0].trim().replace("\\r", " ");
            }
        }
        // Fails the test outright when the stub has no 2101 line, rather than building a Sample
        // from null.
        throw new AssertionError("no 2101 line");
    }

    /** As handleReply: page 0 stored under 1100, all other per-sample strings "" and counts 0. */
    static Cvtz50Fragment.Sample sample(Cvtz50Fragment fragment, String page) {
        Hashtable<Integer, String> pageData = new Hashtable<>(50);
        pageData.put(1100, page);
        String e = "";
        // Sample is an inner class, so it needs the fragment as its enclosing instance; the
        // arguments are positional and differ from paged only in the one text before the final
        // 0.0.
        return fragment.new Sample(pageData, 0, e, e, e, e, e, e, e, 0, 0, 0, -1, 0.0, e, e, e, e, e, e, e, e, e, e, e,
                e, e, e, e, e, e, e, e, e, e, e, e, e, "\nCVT\n\n", 0.0, e);
    }

    /** A sample of the paged CVT type with these pages (key, reply, ...), all other strings "". */
    static Cvtz50Fragment.Sample paged(int cvtType, Object... pages) {
        Cvtz50Fragment fragment = new Cvtz50Fragment();
        // Sets the private cvtType field by reflection before the Sample is built, because
        // Sample's constructor takes no type argument.
        ReflectionHelpers.setField(fragment, "cvtType", cvtType);
        Hashtable<Integer, String> pageData = new Hashtable<>(50);
        // Pages come as alternating key and reply pairs: an odd count throws
        // ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
        for (int i = 0; i < pages.length; i += 2) {
            pageData.put((Integer) pages[i], (String) pages[i + 1]);
        }
        String e = "";
        return fragment.new Sample(pageData, 0, e, e, e, e, e, e, e, 0, 0, 0, -1, 0.0, e, e, e, e, e, e, e, e, e, e, e,
                e, e, e, e, e, e, e, e, e, e, e, e, e, "", 0.0, e);
    }

    @Test
    public void pagedTypesParseTheFirstPageAlone() {
        // as the engine brake read builds its sample: its reply alone, under 1100
        assertTrue(paged(20, 1100, "009 0: 61 02 00 00 00 00 1: 00 00 00").isValid());
        // The same check for a second type, whose single reply is longer.
        assertTrue(paged(80, 1100, "02E 0: 61 10 00 00 00 00 1: 00 00 00 00 00 00 00").isValid());
    }

    @Test
    public void solenoidCurrentTakesItsHighByteAs256() {
        // page 6105 (row 3) of the full layout: bytes 0/1 = 01 2C, 300 mA
        Cvtz50Fragment.Sample s = paged(30, 1100, "", 1101, "", 1102, "", 1104, "", 1105, "",
                1103, "012 0: 61 05 01 2C 00 00 1: 00 00 00 00 00 00 00 2: 00 00 00 00 00 00 00");
        // Worked: 0x01 * 256 + 0x2C = 256 + 44 = 300, and the expected 0.300 shows the result is
        // divided by 1000.
        assertEquals(0.300, s.clutchLockup, 1e-9);
    }

    @Test
    public void livePageDecodesToTheValuesScreenFields() throws Exception {
        // A default fragment, with cvtType left unset, parses the live page as the full 2101
        // layout.
        Cvtz50Fragment.Sample s = sample(new Cvtz50Fragment(), liveAnswer());
        assertTrue(s.isValid());
        assertEquals(1, s.validSample);
        assertEquals("D", s.selectorPosition);
        assertEquals(0.90, s.gearRatio, 1e-9);           // byte 18 = 5A
        assertEquals(0.90, s.targetGearRatio, 1e-9);     // byte 33 = 5A
        assertEquals(3, s.virtualGear);
        assertEquals("3+", s.cvtGearVirtual);
        // A range rather than an exact value, so the test does not pin the count-to-degrees
        // conversion.
        assertTrue("cvtTemp " + s.cvtTemp, s.cvtTemp >= 70 && s.cvtTemp < 80); // count byte 31 = 90
        assertEquals(1984, s.engineRpm);                 // byte 16 = 3E, x32
        assertEquals(1920, s.speedValue);                // byte 6 = 3C, x32
        assertEquals(1984, s.inputRpm);                  // byte 7 = 3E, x32
        assertEquals(0.75, s.torqueConverterRatio, 1e-9); // byte 28 = 30 / 64
        assertEquals(1.20, s.primaryPressure, 1e-9);     // byte 30 = 30 x 0.025
        assertEquals(1.00, s.secondaryPressure, 1e-9);   // byte 29 = 28 x 0.025
        assertEquals(0.20, s.clutchLockup, 1e-9);        // bytes 42/43 = 00 C8
        assertEquals(76.8, s.engineTorque, 1e-9);        // byte 26 = 0C x 6.4
        // Worked: 76.8 x 0.75 = 57.6, x 0.90 = 51.84, x 5.173 = 268.17, which is truncated to 268.
        assertEquals(268, s.finalTorque);                // 76.8 x 0.75 x 0.90 x 5.173
        assertEquals(21, s.horsePower);
        assertEquals(2, s.slipRev);
        assertEquals(70, s.stepMotor);
        // no ECU replies in this sample: the ECU speed and rpm stay 0, their texts "*"
        assertEquals(0, s.speed);
        assertEquals("*", s.speedEngine);
    }

    @Test
    public void selectorByteAndModeBitsPickTheGearAndRatio() throws Exception {
        Cvtz50Fragment fragment = new Cvtz50Fragment();
        String live = liveAnswer();
        // byte 54 is the last byte of frame 7 ("64 1F"); byte 56 is the second byte of frame 8
        String reverse = live.replace("00 64 1F 8:", "00 64 09 8:");
        Cvtz50Fragment.Sample r = sample(fragment, reverse);
        assertEquals("R", r.selectorPosition);
        // The expected value is computed with the same (int) truncation the sample applies.
        assertEquals((int) (76.8 * 0.75 * 1.766 * 5.173), r.finalTorque); // fixed R ratio
        Cvtz50Fragment.Sample p = sample(fragment, live.replace("00 64 1F 8:", "00 64 00 8:"));
        assertEquals("P", p.selectorPosition);
        // In P the final torque is zero, even though engine torque is unchanged.
        assertEquals(0, p.finalTorque);
        // Sets byte 56 to 0x80 and leaves the selector byte as in the live page.
        Cvtz50Fragment.Sample sport = sample(fragment, live.replace("8: 00 00 00", "8: 00 80 00"));
        assertEquals("S", sport.selectorPosition);
        // manual mode wins over S: bit 0x04 set, 0x02 clear, byte 65 (frame 9, 4th byte) = 2 gives M3+
        Cvtz50Fragment.Sample manual = sample(fragment,
                live.replace("8: 00 00 00", "8: 00 84 00").replace("9: 00 00 00 00", "9: 00 00 00 02"));
        assertEquals("M3+", manual.selectorPosition);
    }

    @Test
    public void rejectedPagesGiveNotValidAndNoComputedValues() throws Exception {
        Cvtz50Fragment fragment = new Cvtz50Fragment();
        String live = liveAnswer();
        // short page: frames 9 and A missing (fewer than 76 bytes)
        Cvtz50Fragment.Sample shortPage = sample(fragment, live.substring(0, live.indexOf(" 9:")));
        // wrong length header, wrong service reply, negative response
        Cvtz50Fragment.Sample wrongHeader = sample(fragment, live.replaceFirst("^046", "047"));
        Cvtz50Fragment.Sample wrongService = sample(fragment, live.replace("0: 61 01", "0: 61 02"));
        // A bare negative response, with no frame labels at all.
        Cvtz50Fragment.Sample negative = sample(fragment, "7F 21 12");
        for (Cvtz50Fragment.Sample s : new Cvtz50Fragment.Sample[] {shortPage, wrongHeader, wrongService, negative}) {
            assertFalse(s.isValid());
            assertEquals(-1, s.validSample);      // refresh() did not run
            assertNull(s.selectorPosition);
        }
        // Only the 7F reply counts as negative: a short page is invalid but not negative.
        assertTrue(negative.isNegativeResponse());
        assertFalse(shortPage.isNegativeResponse());
    }
}
