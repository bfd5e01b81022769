/*
 * Reads and writes line-oriented text files and byte buffers, splits lines into field arrays and
 * splits a slash-separated path into folder, base name and extension. Every IO failure is caught
 * and printed, so callers see null, an empty vector or a partly written file instead of an
 * exception. Each line read or written is also echoed to standard output with an "ssm:" prefix.
 */
package com.ssm.impuls.at16swifi.tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class FileTool {
    // запись строкового массива
    public static void writefile(File f_, String[] strings_to_write) {
        // A null file or a null or empty array returns before the file is opened, so an existing
        // file is not truncated.
        if (!(strings_to_write != null
                && strings_to_write.length > 0
                && f_ != null))
            return;
        try {
            // FileWriter replaces any existing content; each string is written followed by CRLF.
            FileWriter filewrite = new FileWriter(f_);
            BufferedWriter out = new BufferedWriter(filewrite);
            for (int i = 0; i < strings_to_write.length; i++) {
                // A failed line is only logged, and the loop goes on with the remaining strings.
                try {
                    out.write(strings_to_write[i] + "\r\n");
                    System.out.println("ssm: " + System.currentTimeMillis() + " FileTool.writefile(): " + strings_to_write[i]);
                    System.out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                out.close();
                filewrite.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            // Reached when the file cannot be opened, in which case nothing is written.
            e.printStackTrace();
        }

    }

    //чтение файла
    public static String[] readfile(File f_) {
        String[] res = null;
        String s0;
        Vector<String> lines = new Vector<String>();
        lines.clear();
        try {
            FileReader fr = new FileReader(f_);
            BufferedReader in = new BufferedReader(fr);
            try {
                long cnt = System.currentTimeMillis();
                // The non-null seed lets the loop start; it stops once readLine returns null at
                // end of file.
                String key = "a";
                while (key != null) {
                    s0 = in.readLine();
                    key = s0;
                    // Empty lines are dropped, so indices in the result do not match line numbers
                    // in the file.
                    if (key != null && key.length() > 0) {
                        // cnt only numbers the log lines, starting from the current time in
                        // milliseconds.
                        cnt++;
                        lines.add(s0);
                        System.out.println("ssm: " + cnt + " FileTool.readfile(): " + s0);
                        System.out.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }




        // A missing file and a file holding only empty lines both give null, never a zero-length
        // array.
        if (lines.size()>0)
        {
            res = new String[lines.size()];
            lines.toArray(res);
        }
        return res;
    } //end readfile

    //чтение файла
    public static Vector<String> readfile_get_as_vector(File f_) {
        // Same reading rules as readfile, but the vector itself is returned, empty rather than
        // null when nothing was read.
        String s0;
        Vector<String> lines = new Vector<String>();
        lines.clear();
        try {
            FileReader fr = new FileReader(f_);
            BufferedReader in = new BufferedReader(fr);
            try {
                long cnt = System.currentTimeMillis();
                String key = "a";
                while (key != null) {
                    s0 = in.readLine();
                    key = s0;
                    if (key != null && key.length() > 0) {
                        cnt++;
                        lines.add(s0);
                        System.out.println("ssm: " + cnt + " FileTool.readfile(): " + s0);
                        System.out.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return lines;
    }

    public static String[][] strings2records(String[] re_, String sep) {
        if (re_ == null || re_.length < 1)
            return null;
        String[][] res = null;
        Map<String, String[]> records = new HashMap<String, String[]>();
        records.clear();

        int max = 0;
        for (int i = 0; i < re_.length; i++) {
            // split treats sep as a regular expression, so separators such as "." or "|" need
            // escaping, and trailing empty fields are dropped.
            String[] fe = re_[i].split(sep);
            // String keys "0".."n-1" let the second loop read the rows back in input order.
            records.put(i + "", fe);
            if (fe.length > max)
                max = fe.length;
        }
        if (records.size() > 0) {
            res = new String[records.size()][max];
            for (int i = 0; i < records.size(); i++) {
                // Each row is replaced by its own split array, so rows keep their own lengths:
                // lines "a;b" and "c" split on ";" give rows of 2 and 1 fields.
                res[i] = records.get(i + "");
            }
        }
        return res;
    }

    /**
     * Returns the first line as read, empty or not; null when the file is missing or has no lines.
     */
    public static String read_file_first_line(File f_) {
        String res = null;
        try {
            FileReader fr = new FileReader(f_);
            BufferedReader in = new BufferedReader(fr);
            try {
                long cnt = System.currentTimeMillis();
                res = in.readLine();
                System.out.println("ssm: " + cnt + " FileTool.read_file_first_line(): " + res);
                System.out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
                fr.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return res;
    }

    // вводный контроль +
    // запись байтового массива
    public static void writefile(File f_, byte[] buffer_to_write) {
        // Same guard as the string overload, except that the skip is logged.
        if (!(buffer_to_write != null
                && buffer_to_write.length > 0
                && f_ != null))
        {
            System.out.println("ssm: " + System.currentTimeMillis() + " FileTool.writefile(): buffer is empty");
            System.out.flush();
            return;
        }
        try {
            // Creates or truncates the file, then writes the whole buffer in one call.
            FileOutputStream filewrite = new FileOutputStream(f_);
            try {
                filewrite.write(buffer_to_write);
                System.out.println("ssm: " + System.currentTimeMillis() + " FileTool.writefile(): len="+buffer_to_write.length+" bytes");
                System.out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                filewrite.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    } // writefile


    // разбор имени файла
    public static FileNameRecord parse(String s_filename) {
        FileNameRecord res;
        String file_name;
        // For "dir/sub/name.tar.gz" the split gives three parts, and the last one is the file
        // name.
        String[] s = s_filename.split("/");
        if (s.length > 1)
            file_name = s[s.length-1];
        else
            file_name = s[0];
        String file_pat = "";
        if (s.length > 1) {
            // lastIndexOf finds the name at the end, so the folder keeps its trailing slash, here
            // "dir/sub/".
            int pos = s_filename.lastIndexOf(file_name);
            if (pos != -1)
                file_pat = s_filename.substring(0, pos);
        }

        // The first dot splits base and extension, so the example gives "name" and "tar.gz";
        // without a dot pos is the full length and Math.min yields an empty extension.
        int pos = file_name.indexOf(".");
        if (pos == -1)
            pos = file_name.length();

        res = new FileNameRecord
                (file_pat, file_name.substring(0, pos), file_name.substring(Math.min(pos + 1, file_name.length())));
        return res;
    }

}
