/*
 * Checks the static helpers of FileTool, ConvertTool, StringTool, MathTool and TimeTool by
 * example, in plain JUnit without Android. Files go to a temporary folder that is removed after
 * each test.
 */
package com.ssm.impuls.at16swifi.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class ToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parseSplitsFolderNameAndExtension() {
        FileNameRecord r = FileTool.parse("/sdcard/at16swifiimpuls/cfg/at16swifiimpuls.cfg");
        assertEquals("/sdcard/at16swifiimpuls/cfg/", r.folder);
        assertEquals("at16swifiimpuls", r.name);
        assertEquals("cfg", r.extension);

        // the folder ends where the last part starts, even when its text stands earlier too
        r = FileTool.parse("/tmp/p");
        assertEquals("/tmp/", r.folder);
        assertEquals("p", r.name);
        assertEquals("", r.extension);

        // The extension starts at the first dot of the last part, so a double extension stays
        // whole.
        r = FileTool.parse("log.tar.gz");
        assertEquals("", r.folder);
        assertEquals("log", r.name);
        assertEquals("tar.gz", r.extension);
    }

    @Test
    public void filesRoundTripAsTheSettingsUseThem() throws Exception {
        File f = tmp.newFile("a.cfg");
        FileTool.writefile(f, new String[]{"192.168.4.1", "", "1001"});
        // Each line, the last one too, ends in CR LF.
        assertEquals("192.168.4.1\r\n\r\n1001\r\n", new String(Files.readAllBytes(f.toPath())));
        // empty lines are skipped
        assertArrayEquals(new String[]{"192.168.4.1", "1001"}, FileTool.readfile(f));
        assertEquals("192.168.4.1", FileTool.read_file_first_line(f));
        // no file is left open once its lines are read
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(f.getCanonicalPath(), fd.getCanonicalPath());
        }

        // An empty file and a missing one both give null rather than an empty array.
        assertNull(FileTool.readfile(tmp.newFile("empty.cfg")));
        assertNull(FileTool.readfile(new File(tmp.getRoot(), "missing.cfg")));
        assertNull(FileTool.read_file_first_line(new File(tmp.getRoot(), "missing.cfg")));
    }

    @Test
    public void convertAndStringRules() {
        // Widths are padded with leading zeros; hex is lowercase and a negative int shows as its
        // 32-bit two's complement.
        assertEquals("00042", ConvertTool.s0000(42, 5));
        assertEquals("003d", ConvertTool.s0000Hex(61, 4));
        assertEquals("ffffffff", ConvertTool.s0000Hex(-1, 8));
        // Out-of-range clocks clamp to the nearer limit, and text that is no number falls back to
        // the minimum.
        assertEquals(100, ConvertTool.chect_clock(5, 100, 40000000));
        assertEquals(40000000, ConvertTool.chect_clock(50000000, 100, 40000000));
        assertEquals(100, ConvertTool.chect_clock("x", 100, 40000000));
        // 0.5 s gives 4,000,000 clocks, the same 8,000,000-per-second rate the panel times use.
        assertEquals(4000000, ConvertTool.chect(0.5f, 100, 40000000));

        // Replacement repeats until no match is left: a single pass would turn aaa into aa, but
        // here it goes on to a.
        assertEquals("a", StringTool.replace("aaa", "aa", "a"));
        assertEquals("imp", StringTool.replace("\ri\rmp\r", "\r", ""));

        // Only lowercase hex digits count, and an empty string is not hex.
        assertTrue(MathTool.isHex("09af"));
        assertFalse(MathTool.isHex("FF"));
        assertFalse(MathTool.isHex(""));
        assertEquals("0a", MathTool._hex00("a"));
        assertEquals("00", MathTool._hex00(""));
        MathTool.set_separator();
        // After set_separator, only the first comma becomes a point.
        assertEquals("1.5,2", MathTool.getValue("1,5,2"));
        assertEquals(150.0, MathTool.getDegress(-1, 1, 30), 0);
        assertEquals(210.0, MathTool.getDegress(-1, -1, 30), 0);
    }

    @Test
    public void timeRules() {
        assertTrue(TimeTool.getDateForFileDirectory().matches("\\d{17}"));
        // 3,723,000 ms is one hour, two minutes and three seconds; the result is the same when
        // math_separator is null.
        assertEquals("01:02:03", TimeTool.getTimeOnly2(3723000));
        MathTool.math_separator = null;
        assertEquals("01:02:03", TimeTool.getTimeOnly2(3723000));
        // A date string is not a time, so string2time gives null.
        assertNull(TimeTool.string2time("01.02.2026"));
        // string2date rolls days past the month's end into the next month: the 30th of February
        // comes out as the 2nd of March.
        assertEquals(TimeTool.string2date("02.03.2026"), TimeTool.string2date("30.02.2026"));
        // A pair one day apart within a month counts as new; the same day one month apart does
        // not.
        assertTrue(TimeTool.isNewDate(TimeTool.string2date("02.03.2026"), TimeTool.string2date("01.03.2026")));
        assertFalse(TimeTool.isNewDate(TimeTool.string2date("01.04.2026"), TimeTool.string2date("01.03.2026")));
    }
}
