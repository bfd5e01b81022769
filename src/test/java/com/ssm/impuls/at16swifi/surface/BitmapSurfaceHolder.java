/*
 * Gives the panel a drawing surface under Robolectric: each lockCanvas returns a new canvas over
 * one shared ARGB bitmap and takes a lock that unlockCanvasAndPost releases, so two drawing
 * threads take turns. Callback, size and format calls do nothing, so surfaceCreated and
 * surfaceChanged must be called by hand.
 */
package com.ssm.impuls.at16swifi.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Android's part for the panel under Robolectric, whose own SurfaceHolder hands out no canvas: a
 * phone-sized surface backed by a bitmap. lockCanvas holds the surface until unlockCanvasAndPost,
 * as Android's does.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {
    public final Bitmap bitmap;
    /**
     * A ReentrantLock belongs to a thread, so unlockCanvasAndPost must run on the thread that
     * called lockCanvas or it throws IllegalMonitorStateException.
     */
    final ReentrantLock lock = new ReentrantLock();

    public BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        lock.lock();
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // The dirty rectangle is ignored; the whole bitmap is handed out each time.
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        lock.unlock();
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
