/*
 * Describes one on-screen button: on and off bitmaps, bounds rc and the point pn where the on
 * bitmap sits centred. The constructor computes this geometry once, so later edits to x, y, width
 * or height leave rc and pn stale.
 */
package com.ssm.impuls.at16swifi.surface;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

public class At16sWiFiSurfaceObject {
    public Bitmap bmp;
    public Bitmap bmp_off;
    public float x,y;
    public int width, height;
    public RectF rc;
    public boolean isDisable;
    public PointF pn;
    public At16sWiFiSurfaceObject(Bitmap bmp, Bitmap bmp_off, float x, float y, float w, float h) {
        this.bmp = bmp;
        this.bmp_off = bmp_off;
        this.x = x;
        this.y = y;
        this.width = (int)w;
        this.height = (int)h;
        this.rc = new RectF(this.x, this.y, this.x+w, this.y+h);
        // получим отступы для размещения картинки внутри прямоугольник кнопки
        float dx = (w-this.bmp.getWidth())*0.5f;
        float dy = (h-this.bmp.getHeight())*0.5f;
        // With w=100 and a 60-pixel-wide bmp, dx is 20; only bmp is used for centring, and a
        // bitmap larger than the button gets a negative offset.
        this.pn = new PointF(this.x+dx, this.y+dy);
    }
}
