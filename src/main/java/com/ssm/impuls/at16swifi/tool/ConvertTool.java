/*
 * Small conversions: swapping the locale's decimal separator for a dot, fixed-width zero-padded
 * decimal and hex strings, and clamping values into min..max, including seconds turned into ticks
 * at 8 000 000 per second.
 */
package com.ssm.impuls.at16swifi.tool;

public class ConvertTool {
    public static String floatToString(String s) {
        // Formatting 1.0 in the default locale reveals the local separator d2, while d1 is always
        // '.', so under a comma locale "0,5" becomes "0.5".
        String formatted = String.format("%3.1f", 1.0f).trim();
        String single_float = "1.0";
        String DivDelimitier = single_float.substring(1, 2);
        String formattedDelimitier = formatted.substring(1, 2);
        char d1 = DivDelimitier.charAt(0);
        char d2 = formattedDelimitier.charAt(0);
        if (d2 != d1) {
            s = s.replace(d2,d1);
        }
        return s;
    }

    public static String s0000(int a, int size) {
        String digits = Integer.toString(a).trim();
        // Keeps the last size characters of sixteen zeros plus the digits: 42 with size 5 gives
        // "00042", and 123456 with size 4 gives "3456".
        return digits != null ? ("0000000000000000" + digits).substring(("0000000000000000" + digits).length() - size) : "";
    }

    public static String s0000Hex(int a, int size) {
        // Hex digits are lowercase; a negative int gives its two's-complement form, so -1 becomes
        // "ffffffff".
        String digits = Integer.toHexString(a).trim();
        return digits != null ? ("0000000000000000" + digits).substring(("0000000000000000" + digits).length() - size) : "";
    }

    public static int chect_clock(String s, int min, int max) {
        int r = 0;
        try {
            r = Integer.parseInt(s);
        } catch (Exception e) {
            e.printStackTrace();
            // Unparseable text is treated as min before clamping.
            r = min;
        }
        return chect_clock(r,min,max);
    }

    public static int chect(float f, int min, int max) {
        // 0.001 s becomes 8000 ticks; any fraction of a tick is truncated by the cast.
        return chect_clock((int)(f*8_000_000), min, max);
    }

    public static int chect_clock(int in, int min, int max) {
        if (in < min || in > max) {
            if (in < min)
                in = min;
            else if (in > max)
                in = max;
        }
        return in;
    }
}
