/*
 * Hex checks and padding, decimal-separator normalisation and mapping a reference angle to a
 * full-circle angle. getValue relies on the static math_separator, which stays empty until
 * set_separator runs, and until then input comes back unchanged.
 */
package com.ssm.impuls.at16swifi.tool;

public class MathTool {
    public static boolean isHex(String val) {
        if (val == null || val.length() == 0)
            return false;
        // Only lowercase digits pass: "ff" counts as hex, "FF" does not.
        String key = "0123456789abcdef";
        for (int i = 0; i < val.length(); i++) {
            String chr = val.substring(i,i+1);
            if (key.indexOf(chr)==-1)
                return false;
        }
        return true;
    }

    // дописываю нуль спереди, если строка длиной в 1 символ
    public static String _hex00(String lo) {
        // "a" becomes "0a"; strings of two or more characters pass unchanged.
        if (lo.length()==1)
            lo = "0"+lo;
        else if (lo.length()==0)
            lo = "00";
        return lo;
    }

    public static String math_separator = "";

    public static String getValue(String f) {
        int div_position = f.indexOf(".");
        int div_position2 = f.indexOf(",");
        // Only the first separator is swapped: with "." set, "3,14" becomes "3.14".
        if (div_position != -1 && math_separator.equals(",")) {
            f = f.substring(0, div_position) + math_separator + f.substring(div_position + 1);
        } else if (div_position2 != -1 && math_separator.equals(".")) {
            f = f.substring(0, div_position2) + math_separator + f.substring(div_position2 + 1);
        }
        return f;
    }
    public static double getValueAsDouble(String f) {
        f = getValue(f);
        return Double.parseDouble(f);
    }

    public static void set_separator()
    {
        // Float.toString does not depend on locale, so this always sets ".".
        math_separator = Float.toString(1.00f);
        math_separator = math_separator.substring(1);
        math_separator = math_separator.substring(0, 1);
    }

    public static double getDegress(double x, double y, double angle) {
        // The quadrant comes from the signs of x and y: x<0, y>0 and angle 30 give 150; points on
        // the positive axes fall through and return angle unchanged.
        if (x>0&&y>0)
            return angle;
        else if (x<0&&y==0)
            return 180;
        else if (x<0&&y>0)
            return 180-angle;
        else if (x>0&&y<0)
            return 360-angle;
        else if (x==0&&y<0)
            return 270;
        else if (x<0&&y<0)
            return 180+angle;
        return angle;
    }




}
