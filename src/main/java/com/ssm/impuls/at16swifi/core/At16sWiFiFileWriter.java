/*
 * Appends timestamped log text to a file on behalf of a core object that decides whether logging
 * is on. open_file closes any earlier file first and writes a start banner, and each write goes to
 * the file and is flushed at once. close_file writes an end banner and releases the stream. While
 * no file is open, the write methods do nothing.
 */
package com.ssm.impuls.at16swifi.core;

import com.ssm.impuls.at16swifi.tool.TimeTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class At16sWiFiFileWriter {
    File file;
    FileOutputStream out;
    At16sWiFiCore parent;
    String sFile;
    String sID;


    public At16sWiFiFileWriter(At16sWiFiCore parent, String sID) {
        this.parent = parent;
        setsID(sID);
    }

    public void open_file() {
        // The ID is used as the directory part of the path and the date-based name as the file,
        // with a .log suffix.
        open_file(getsID() + "/" + TimeTool.getDateForFileDirectory() + ".log");
    }

    public void write(String pkt, long time0, long time1) {
        if (out != null) {
            try {
                // For example, pkt "A5", time0 120 and time1 340 give the line "A5 120, 340 (ms)"
                // followed by CRLF.
                String s = pkt + " " + time0 + ", " + time1 + " (ms)\r\n";
                out.write(s.getBytes());
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public void write(String s) {
        if (out != null) {
            try {
                out.write(s.getBytes());
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void open_file(String sFile) {
        // Closing first lets the previous file get its end banner, and when logging is off it also
        // leaves no file open.
        close_file();

        if (parent.isLogging() == false) {
            return;
        }

        this.sFile = sFile;
        file = new File(this.sFile);
        try {
            // An existing file of the same name is appended to, not truncated.
            out = new FileOutputStream(file, true);
            write(TimeTool.getTimeShort() + "\r\n-----------------------\r\n");
                System.out.println(TimeTool.getTimeShort() +
                        " ssm: At16sWiFiFileWriter: open_file: " + sFile);
                System.out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void close_file() {
        if (out != null) {
            try {
                write("-----------------------\r\n" + TimeTool.getTimeShort() + "\r\n");
                out.flush();
                out.close();
                System.out.println(TimeTool.getTimeShort() +
                    " ssm: At16sWiFiFileWriter: close_file()");
                System.out.flush();
                out = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized String getsID() {
        return sID;
    }

    public synchronized void setsID(String sID) {
        this.sID = sID;
    }
}
