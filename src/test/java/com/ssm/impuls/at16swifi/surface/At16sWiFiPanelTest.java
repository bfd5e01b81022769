/*
 * Checks the panel with no board reachable: the activity's defaults, the settings file, pin taps
 * against the hit map, the impulse time bars, the Setup form and the logger popup. Each test
 * builds its own PanelHost and so its own activity. cfgFile names the settings file that the
 * activity reads as it starts and that At16sWiFiLinkTest writes beforehand.
 */
package com.ssm.impuls.at16swifi.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ssm.impuls.at16swifi.R;
import com.ssm.impuls.at16swifi.form.At16sWiFiSettings;
import com.ssm.impuls.at16swifi.tool.FileTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The panel with no board (start, pins, impulse times, setup, logger), through the activity as it starts. */
@RunWith(RobolectricTestRunner.class)
public class At16sWiFiPanelTest {

    /**
     * The settings file path, shared with At16sWiFiLinkTest, whose log file checks look in this
     * file's folder.
     */
    static File cfgFile() {
        return new File(Environment.getExternalStorageDirectory(), "at16swifiimpuls/cfg/at16swifiimpuls.cfg");
    }

    @Test
    public void firstStartDrawsPanelAndWritesSettingsFromForm() {
        PanelHost host = new PanelHost();

        At16sWiFiSurfaceObject power = host.surface.btn_power;
        // Samples the power image at its horizontal middle, an eighth of the way down; red clearly
        // above green there is taken to mean off.
        int off = host.holder.bitmap.getPixel((int) (power.pn.x + power.bmp_off.getWidth() / 2),
                (int) (power.pn.y + power.bmp_off.getHeight() / 8));
        assertTrue("power shows off", Color.red(off) > Color.green(off) + 60);
        // center fails the test when an id has no pixels, so this checks that each of the 64 pin
        // ids is on the panel.
        for (int id = At16sWiFiSurface.PORT_PIN; id < At16sWiFiSurface.PORT_PIN + 64; id++) {
            host.center(id);
        }

        // With no file present, the first start writes nine entries from the form's defaults.
        String[] cfg = FileTool.readfile(cfgFile());
        assertEquals(9, cfg.length);
        assertEquals("192.168.4.1", cfg[0]);
        assertEquals("1001", cfg[1]);
        assertEquals("003d0900", cfg[5]);
        assertEquals("007a1200", cfg[6]);
        assertEquals("500", cfg[7]);
        // The default clocks at positions 5 and 6 give these times: 003d0900 is 4,000,000 and
        // 007a1200 is 8,000,000 in hex.
        assertEquals(4000000, host.surface.getImpulsTimeOff());
        assertEquals(8000000, host.surface.getImpulsTimeOn());
    }

    @Test
    public void startReadsSettingsFileAndRewritesShortOne() {
        cfgFile().getParentFile().mkdirs();
        FileTool.writefile(cfgFile(), new String[]{"127.0.0.1", "5000", "0110", "200", "-",
                "001e8480", "003d0900", "250", "1"});
        PanelHost host = new PanelHost();
        At16sWiFiSettings settings = host.activity.getMain().getSettings();
        assertEquals("127.0.0.1", settings.getIPServer());
        assertEquals(5000, settings.getIPPort());
        assertTrue(settings.isLogging());
        assertTrue(settings.isAutoAndroid());
        assertEquals(250, settings.getAutoAndroidDelay());
        assertTrue(settings.isOneHigh());
        // 001e8480 from position 5 gives 2,000,000, half the default.
        assertEquals(2000000, host.surface.getImpulsTimeOff());

        // A file of only four entries is not used; the next start writes the defaults over it, as
        // the IP shows.
        FileTool.writefile(cfgFile(), new String[]{"127.0.0.1", "5000", "0110", "200"});
        new PanelHost();
        String[] cfg = FileTool.readfile(cfgFile());
        assertEquals(9, cfg.length);
        assertEquals("192.168.4.1", cfg[0]);
    }

    @Test
    public void tapTogglesPinsButNotBlockedOnes() {
        PanelHost host = new PanelHost();
        host.tap(At16sWiFiSurface.PORT_PIN);
        assertEquals(1, host.surface.btn_state[At16sWiFiSurface.PORT_PIN]);
        host.tap(At16sWiFiSurface.PORT_PIN);
        assertEquals(0, host.surface.btn_state[At16sWiFiSurface.PORT_PIN]);
        // These four ids ignore taps, while id 38 next to them still toggles.
        for (int blocked : new int[]{36, 37, 68, 69}) {
            host.tap(blocked);
            assertEquals(0, host.surface.btn_state[blocked]);
        }
        host.tap(38);
        assertEquals(1, host.surface.btn_state[38]);
    }

    @Test
    public void indicatorTapAndStepsSetImpulseTime() {
        PanelHost host = new PanelHost();
        At16sWiFiSurfaceProgress bar = host.surface.impuls_off;
        int y = host.center(At16sWiFiSurface.INDICATOR_OFF).y;
        // Taps a quarter of the way along the off bar; a tap lands within one pixel's worth of
        // positions, max / indicator_width, plus one for rounding.
        host.tap((int) (bar.indicator_x + bar.indicator_width / 4), y);
        int step = (int) (bar.max / bar.indicator_width) + 1;
        assertEquals(bar.max / 4, bar.position, step);
        // A quarter of the bar reads as a time starting 1.2.
        assertEquals("1.2", bar.getImpulsTime().substring(0, 3));

        int position = bar.position;
        // Less and more each move the position by one: one step down and two up end one above the
        // start, and the on time stays at its default.
        host.tap(At16sWiFiSurface.INDICATOR_OFF_LESS);
        assertEquals(position - 1, bar.position);
        host.tap(At16sWiFiSurface.INDICATOR_OFF_MORE);
        host.tap(At16sWiFiSurface.INDICATOR_OFF_MORE);
        assertEquals(position + 1, bar.position);
        assertEquals(8000000, host.surface.getImpulsTimeOn());
    }

    @Test
    public void setupShowsPanelTimesCalculatesSavesAndCancels() {
        PanelHost host = new PanelHost();
        // 2,000,000 shows as 0.250000000, and 0.125 calculates to 000f4240, which is 1,000,000;
        // both pairs work out to 8,000,000 clocks per second.
        host.surface.impuls_off.set(2000000);
        host.tap(At16sWiFiSurface.SETUP);
        View form = host.activity.getMain().getSettings().getView();
        assertTrue(form.isAttachedToWindow());
        EditText offTime = form.findViewById(R.id._off_time);
        assertEquals("0.250000000", offTime.getText().toString());

        offTime.setText("0.125");
        form.findViewById(R.id._off_calc).performClick();
        assertEquals("000f4240", ((TextView) form.findViewById(R.id._off_clock)).getText().toString());
        // a cleared time keeps its clocks, on calculate and on save
        offTime.setText("");
        form.findViewById(R.id._off_calc).performClick();
        form.findViewById(R.id._btn_save).performClick();
        host.idle();
        // Save closes the form, writes the clock to position 5 and applies it to the panel.
        assertFalse(form.isAttachedToWindow());
        assertEquals("000f4240", FileTool.readfile(cfgFile())[5]);
        assertEquals(1000000, host.surface.getImpulsTimeOff());

        host.tap(At16sWiFiSurface.SETUP);
        ((EditText) form.findViewById(R.id._on_time)).setText("2");
        // Cancel closes the form and drops the typed on time, so the panel and position 6 keep
        // their values.
        form.findViewById(R.id._btn_cancel).performClick();
        host.idle();
        assertFalse(form.isAttachedToWindow());
        assertEquals(8000000, host.surface.getImpulsTimeOn());
        assertEquals("007a1200", FileTool.readfile(cfgFile())[6]);
    }

    @Test
    public void loggerOpensWithNoBoard() {
        PanelHost host = new PanelHost();
        host.tap(At16sWiFiSurface.LOGGER);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View view = popup.getContentView();
        // With no board, the queue view still labels the list android, and the exchange view shows
        // the _l03 row.
        view.findViewById(R.id._log_queue_out).performClick();
        assertEquals("android", ((TextView) view.findViewById(R.id._log_android)).getText().toString());
        view.findViewById(R.id._log_exchange).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id._l03).getVisibility());
        view.findViewById(R.id._log_close).performClick();
        assertFalse(popup.isShowing());
    }
}
