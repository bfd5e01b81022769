package com.ssm.impuls.at16swifi.tool;

/**
 * A file name taken apart by FileTool.parse: the folder with its trailing "/", the name without
 * extension, and the extension without its dot.
 */
public class FileNameRecord {
    public String folder;
    public String name;
    public String extension;

    public FileNameRecord(String folder, String name, String extension) {
        this.folder = folder;
        this.name = name;
        this.extension = extension;
    }
}
