/*
 * Replaces every occurrence of a substring by repeated first-match substitution.
 */
package com.ssm.impuls.at16swifi.tool;

public class StringTool {
    public static String replace(String value, String replace_from, String replace_as) {
        String res = "";
        int pos_ = value.indexOf(replace_from);
        int div_size = replace_from.length();
        // Each pass rescans from the start, so replace_as must not contain replace_from and
        // replace_from must not be empty, or the loop never ends.
        while (pos_!=-1) {
            res = value.substring(0, pos_) + replace_as + value.substring(pos_ + div_size);
            value = res;
            pos_ = value.indexOf(replace_from);
        }
        return value;
    }
}
