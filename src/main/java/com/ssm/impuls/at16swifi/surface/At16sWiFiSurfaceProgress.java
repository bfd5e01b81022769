/*
 * Keeps an integer position bounded by min and max, plus the slider geometry used to draw and
 * hit-test it: a less button, a more button and an indicator strip that maps positions to pixels
 * and back. Position counts ticks at 8 000 000 per second, which getImpulsTime shows as seconds.
 * Set the coordinate fields first, then call set_rx to fill the three rectangles.
 */
package com.ssm.impuls.at16swifi.surface;

import android.graphics.RectF;

public class At16sWiFiSurfaceProgress {
    public float less_x, less_y;
    public float more_x, more_y;
    public float indicator_x, indicator_y;
    public float indicator_width,indicator_height;
    public int max, min;
    public int position;
    public RectF r_less, r_more, r_indicator;

    /**
     * An out-of-range initial value is ignored by set, leaving position at its default 0 even when
     * 0 lies outside min..max.
     */
    public At16sWiFiSurfaceProgress(int value, int min, int max) {
        this.min = min;
        this.max = max;
        set(value);
        this.r_less = new RectF();
        this.r_more = new RectF();
        this.r_indicator = new RectF();
    }

    public void add(int value) {
        position+=value;
        if (position>max)
            position = max;
    }

    public void dec(int value) {
        position-=value;
        if (position<min)
            position = min;
    }

    public void set(int pos) {
        if (pos>max||pos<min)
            return;
        position = pos;
    }

    public void setPosOnX(int x) {
        float pix_position = x-indicator_x;
        if (pix_position<0||pix_position>=indicator_width)
            return;
        // The strip maps linearly from 0 to max: indicator_x=10, width 200, max 1000 and x=110
        // give 100*1000/200 = 500; clicks outside the strip are ignored.
        this.set( (int) (pix_position * max / indicator_width));
    }

    public float getPositionOnPixels() {
        // Inverse of setPosOnX and needs a non-zero max: with the same numbers, 500 maps back to
        // 110.
        return this.indicator_x+this.position * indicator_width / max;
    }

    public String getImpulsTime() {
        // For example 4000 ticks give 0.0005 s, printed as "0.000500000"; the decimal separator
        // follows the default locale.
        float r = position*1.0f/8000000.0f;
        String s_potision = String.format("%13.9f",r).trim();
        return s_potision;
    }

    /**
     * w and h size both the less and the more rectangle; the indicator uses its own width and
     * height fields.
     */
    public void set_rx(int w, int h) {
        this.r_less.left = less_x; this.r_less.top = less_y; this.r_less.right = less_x+w; this.r_less.bottom = less_y+h;
        this.r_more.left = more_x; this.r_more.top = more_y; this.r_more.right = more_x+w; this.r_more.bottom = more_y+h;
        this.r_indicator.left = indicator_x; this.r_indicator.top = indicator_y;
        this.r_indicator.right = indicator_x+indicator_width; this.r_indicator.bottom = indicator_y+indicator_height;
    }
}
