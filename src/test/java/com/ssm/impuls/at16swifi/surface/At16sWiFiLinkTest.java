package com.ssm.impuls.at16swifi.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ssm.impuls.at16swifi.R;
import com.ssm.impuls.at16swifi.core.At16sWiFiCore;
import com.ssm.impuls.at16swifi.item.At16sWiFiLoggerItem;
import com.ssm.impuls.at16swifi.main.MainWiFi;
import com.ssm.impuls.at16swifi.tool.FileTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import board.At16sWiFiBoard;

/** Power, impulses, the logger and the log file: the panel and the real core threads with the board's stand-in over loopback. */
@RunWith(RobolectricTestRunner.class)
public class At16sWiFiLinkTest {
    static final String SENT = "impfeffffff003d0900fffffffb007a12000";

    ServerSocket server;
    At16sWiFiBoard board;
    PanelHost host;
    MainWiFi main;
    /** The board sends each echo in two writes, as TCP may hand a line over in two reads. */
    volatile boolean splitEcho;

    /** Starts the board's stand-in and the app, its settings pointing at the stand-in. */
    void start(String flags, String delay, String onHigh) throws Exception {
        // Port 0 lets the system pick a free port, which startApp then writes into the settings.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        board = new At16sWiFiBoard(server) {
            @Override
            protected void send(OutputStream out, String s) throws IOException {
                // With splitEcho set, the first 20 characters go out and the rest follow 100 ms
                // later, so a 38-character echo (36 plus CR LF) arrives as 20 and then 18.
                if (splitEcho) {
                    super.send(out, s.substring(0, 20));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    s = s.substring(20);
                }
                super.send(out, s);
            }
        };
        Thread t = new Thread(board);
        t.setDaemon(true);
        t.start();
        startApp(server.getLocalPort(), flags, delay, onHigh);
    }

    void startApp(int port, String flags, String delay, String onHigh) {
        File cfg = At16sWiFiPanelTest.cfgFile();
        cfg.getParentFile().mkdirs();
        // Entries as these tests use them: IP, port, flag digits (first shows the exchange on
        // screen, second logs to a file, third repeats from Android), then the off and on clocks
        // at positions 5 and 6, the repeat delay and the on-high digit.
        FileTool.writefile(cfg, new String[]{"127.0.0.1", "" + port, flags, "200", "-",
                "003d0900", "007a1200", delay, onHigh});
        // The file has to exist before PanelHost builds the activity, which loads the settings as
        // it starts.
        host = new PanelHost();
        main = host.activity.getMain();
    }

    /** One-shot impulse with A0 of the first block and D2 of the second selected. */
    void sendImpulse() {
        host.tap(At16sWiFiSurface.PORT_PIN);
        host.tap(At16sWiFiSurface.PORT_PIN + 58);
        host.tap(At16sWiFiSurface.IMPULSE);
        // The run button stays disabled and an answer stays pending until the echo comes back, so
        // this wait ends once the board has confirmed the command.
        host.idleUntil(() -> !host.surface.isAnswer() && !host.surface.btn_run.isDisable, 10000);
    }

    @After
    public void stop() throws Exception {
        if (host != null && host.surface.isRun()) {
            host.powerOff();
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void powerOnConnectsAndPowerOffEndsCoreThreads() throws Exception {
        start("000", "500", "0");
        host.tap(At16sWiFiSurface.POWER);
        // The power tap shows a popup holding the init bar at once, before the core has connected,
        // and it must be gone once the panel runs.
        PopupWindow init = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(init.isShowing());
        assertTrue(init.getContentView().findViewById(R.id._bar_init) != null);
        host.idleUntil(() -> host.surface.isRun(), 10000);
        assertFalse(init.isShowing());
        host.awaitConnected();

        // a dropped connection is made again, and commands go out over it
        At16sWiFiCore core = main.getCore();
        // Dropping the socket from the app side makes the core reconnect, which logs a second
        // "socket is opened"; the command after it must still be the first line the board records.
        core.socket_close(false);
        host.idleUntil(() -> main.getLoggerList().stream().filter(i -> i.getPacket().equals("socket is opened")).count() == 2, 10000);
        sendImpulse();
        assertEquals(SENT, board.getReceived().get(0));

        host.powerOff();
        // After power off every core thread has ended, the socket is down and main has released
        // its core.
        assertTrue(core.isThreadsAllExit());
        assertFalse(core.isSocketRunning());
        assertEquals(null, main.getCore());
        host.idleUntil(() -> main.getLoggerList().stream().anyMatch(i -> i.getPacket().equals("socket is closed")), 5000);
    }

    @Test
    public void runSendsCommandAndEchoUnlocks() throws Exception {
        start("000", "500", "0");
        host.powerOn();
        host.awaitConnected();
        host.tap(At16sWiFiSurface.PORT_PIN);
        host.tap(At16sWiFiSurface.PORT_PIN + 58);
        Point run = host.center(At16sWiFiSurface.IMPULSE);
        // Down and up go out without running the looper, so the assertion sees the run button
        // locked straight from the touch, before any echo.
        host.touch(MotionEvent.ACTION_DOWN, run.x, run.y);
        host.touch(MotionEvent.ACTION_UP, run.x, run.y);
        assertTrue(host.surface.btn_run.isDisable);
        host.idleUntil(() -> !host.surface.isAnswer() && !host.surface.btn_run.isDisable, 10000);
        assertEquals(SENT, board.getReceived().get(0));
        // An echoed command leaves the outgoing queue empty.
        assertEquals(0, main.getQueue_out_size());

        // auto Atmega16 and on high, set in Setup, give mode digit 3 and pins not inverted
        host.tap(At16sWiFiSurface.SETUP);
        View form = main.getSettings().getView();
        form.findViewById(R.id._is_auto).performClick();
        form.findViewById(R.id._on_high).performClick();
        form.findViewById(R.id._btn_save).performClick();
        host.tap(At16sWiFiSurface.IMPULSE);
        // A second received line means the impulse went out again with the saved settings.
        host.idleUntil(() -> board.getReceived().size() == 2 && !host.surface.btn_run.isDisable, 10000);
        assertEquals("imp01000000003d090000000004007a12003", board.getReceived().get(1));

        // an echo that comes in two reads still confirms its command
        splitEcho = true;
        host.tap(At16sWiFiSurface.IMPULSE);
        // The empty queue shows the command was still confirmed even though its echo came in two
        // parts.
        host.idleUntil(() -> board.getReceived().size() >= 3 && !host.surface.btn_run.isDisable, 10000);
        assertEquals(0, main.getQueue_out_size());
    }

    @Test
    public void autoAndroidRepeatsUntilPressedAgain() throws Exception {
        // Flags 0010 switch on repeating from Android with a 50 ms delay, so three sends come
        // quickly; the second IMPULSE tap stops the repeat.
        start("0010", "50", "1");
        host.powerOn();
        host.awaitConnected();
        host.tap(At16sWiFiSurface.IMPULSE);
        host.idleUntil(() -> board.getReceived().size() >= 3, 10000);
        host.tap(At16sWiFiSurface.IMPULSE);
        assertFalse(host.surface.isImpulseRun());
        // The first pause lets a send already under way land before counting; the second shows no
        // new send follows.
        Thread.sleep(300);
        host.idle();
        int count = board.getReceived().size();
        Thread.sleep(300);
        host.idle();
        assertEquals(count, board.getReceived().size());
        assertEquals("imp00000000003d090000000000007a12002", board.getReceived().get(0));

        // the surface destroyed (power off) and created again still repeats
        host.surface.surfaceDestroyed(host.holder);
        host.idleUntil(() -> !host.surface.isRun(), 10000);
        host.surface.surfaceCreated(host.holder);
        host.surface.surfaceChanged(host.holder, PixelFormat.RGBA_8888, PanelHost.WIDTH, PanelHost.HEIGHT);
        host.powerOn();
        host.awaitConnected();
        host.tap(At16sWiFiSurface.IMPULSE);
        host.idleUntil(() -> board.getReceived().size() >= count + 3, 10000);

        // the surface destroyed while the next send waits out its delay sends nothing more
        ((SeekBar) main.getSettings().getView().findViewById(R.id._delay)).setProgress(500);
        int before = board.getReceived().size();
        host.idleUntil(() -> board.getReceived().size() > before, 10000);
        for (int i = 0; i < 10; i++) {
            host.idle();
            Thread.sleep(5);
        }
        int last = board.getReceived().size();
        host.surface.surfaceDestroyed(host.holder);
        Thread.sleep(300);
        // Nothing may arrive in the 300 ms after the surface is destroyed, though the repeat was
        // running.
        assertEquals(last, board.getReceived().size());
        host.idleUntil(() -> !host.surface.isRun(), 10000);
    }

    @Test
    public void loggerListsPacketsWithAverageResponse() throws Exception {
        // The second flag digit turns logging on.
        start("010", "500", "0");
        host.powerOn();
        host.awaitConnected();
        sendImpulse();
        host.tap(At16sWiFiSurface.LOGGER);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id._log_list);
        boolean sent = false, echo = false;
        // The list must hold the command as sent from Android and the board's echo of it, each
        // matched by prefix.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            At16sWiFiLoggerItem item = (At16sWiFiLoggerItem) list.getAdapter().getItem(i);
            sent |= item.isAndroid() && item.getPacket().startsWith(SENT);
            echo |= !item.isAndroid() && item.getPacket().startsWith(SENT);
        }
        assertTrue(sent && echo);
        String avr = ((TextView) popup.getContentView().findViewById(R.id._delta_time)).getText().toString();
        // The average response time shows as whole digits only.
        assertTrue(avr, avr.matches("\\d+"));
    }

    @Test
    public void logFileHoldsSendsReadsAndClose() throws Exception {
        start("010", "500", "0");
        host.powerOn();
        host.awaitConnected();
        sendImpulse();
        host.powerOff();
        // Log files lie beside the settings file and are named with a 17-digit stamp, the form
        // TimeTool.getDateForFileDirectory returns.
        File[] logs = At16sWiFiPanelTest.cfgFile().getParentFile().listFiles((d, n) -> n.matches("\\d{17}\\.log"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        // The sent line and its echo both appear bracketed, under the tw and tr prefixes, and
        // power off adds the close.
        assertTrue(log, log.contains("tw: [" + SENT + "]"));
        assertTrue(log, log.contains("tr: [" + SENT + "]"));
        assertTrue(log, log.contains("socket closed"));
    }

    @Test
    public void noBoardErrorReachesLoggerCoreRetriesCommandWaits() throws Exception {
        // A port bound and closed at once has no listener, so every connect to it is refused.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        startApp(port, "000", "500", "0");
        host.powerOn();
        // Two refusals in the logger show the core tries again after failing; the logged text
        // starts with a space.
        host.idleUntil(() -> main.getLoggerList().stream()
                .filter(i -> i.getPacket().equals(" Connection refused")).count() >= 2, 10000);

        // With no connection the impulse, with no pin selected, waits in the outgoing queue, which
        // the queue view lists as its single entry.
        host.tap(At16sWiFiSurface.IMPULSE);
        host.tap(At16sWiFiSurface.LOGGER);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id._log_queue_out).performClick();
        ListView list = popup.getContentView().findViewById(R.id._log_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("impffffffff003d0900ffffffff007a12000", list.getAdapter().getItem(0));
        // The Atmega field counts the one waiting command.
        assertTrue(((TextView) popup.getContentView().findViewById(R.id._log_atmega)).getText().toString().startsWith("1 pcs."));
    }

    @Test
    public void debugModeListsExchangeOnScreen() throws Exception {
        start("100", "500", "0");
        host.tap(At16sWiFiSurface.POWER);
        LinearLayout lines = main.getLogger();
        assertTrue(lines.isShown());
        StringBuilder shown = new StringBuilder();
        // The lines are collected afresh on each check, since the view keeps adding children while
        // the core works.
        host.idleUntil(() -> {
            shown.setLength(0);
            for (int i = 0; i < lines.getChildCount(); i++) {
                shown.append(((TextView) lines.getChildAt(i)).getText()).append('\n');
            }
            return shown.toString().contains("socket is closed");
        }, 10000);
        assertTrue(shown.toString(), shown.toString().contains("send to device: s"));
        assertTrue(shown.toString(), shown.toString().contains("read from device: received 0 commands"));
    }
}
