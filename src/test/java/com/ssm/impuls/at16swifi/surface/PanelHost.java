package com.ssm.impuls.at16swifi.surface;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ssm.impuls.at16swifi.At16sWiFiMActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts At16sWiFiMActivity in Robolectric and does Android's part for its panel: gives it a
 * bitmap-backed surface, delivers surfaceCreated and surfaceChanged, passes touches and runs the
 * main looper while the app's threads work.
 */
public class PanelHost {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 800;

    public final At16sWiFiMActivity activity;
    public final At16sWiFiSurface surface;
    public final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(WIDTH, HEIGHT);

    public PanelHost() {
        activity = Robolectric.buildActivity(At16sWiFiMActivity.class).setup().get();
        surface = activity.getSurface();
        surface.sholder = holder;
        surface.surfaceCreated(holder);
        surface.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
    }

    /** The middle of the area that the panel's hit map gives to control id. */
    public Point center(int id) {
        int[] px = new int[WIDTH * HEIGHT];
        surface.map.getPixels(px, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        long sx = 0, sy = 0, n = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) == id) {
                sx += i % WIDTH;
                sy += i / WIDTH;
                n++;
            }
        }
        if (n == 0) {
            fail("no control " + id + " on the panel");
        }
        return new Point((int) (sx / n), (int) (sy / n));
    }

    public void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    public void tap(int id) {
        Point p = center(id);
        tap(p.x, p.y);
    }

    /** Power button, then runs until the panel is on. */
    public void powerOn() {
        tap(At16sWiFiSurface.POWER);
        idleUntil(() -> surface.isRun(), 10000);
    }

    /** Runs until the core's writer works on an open socket. */
    public void awaitConnected() {
        idleUntil(() -> activity.getMain().getCore() != null && activity.getMain().getCore().isThWriteReady(), 10000);
    }

    /** Power button once no answer is pending (it is ignored before), then runs until the panel is off. */
    public void powerOff() {
        idleUntil(() -> !surface.isAnswer(), 10000);
        tap(At16sWiFiSurface.POWER);
        idleUntil(() -> !surface.isRun(), 10000);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper, as Android would, until the app's threads bring the condition. */
    public void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in " + timeoutMs + " ms");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void savePng(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
