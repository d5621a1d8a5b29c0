/*
 * Stand-in for the Siemens phone's file API, which no registry serves. It keeps the phone's files
 * as real files in one folder: the one that the system property "siemens.files" names, else the
 * working directory. Only the members that the editor calls.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class File
{
    private final List<RandomAccessFile> handles = new ArrayList<RandomAccessFile>();

    private static java.io.File file(String name){
        // MicroEmulator's class loader only passes on the one-argument System.getProperty.
        String named = System.getProperty("siemens.files");
        java.io.File folder = new java.io.File(named == null ? "." : named);
        folder.mkdirs();
        return new java.io.File(folder, name);
    }

    private RandomAccessFile handle(int fileIO) throws IOException{
        if (fileIO < 0 || fileIO >= handles.size() || handles.get(fileIO) == null){
            throw new IOException("bad file handle " + fileIO);
        }
        return handles.get(fileIO);
    }

    /** Opens the file, creating it empty when it is missing, and gives its handle. */
    public int open(String name) throws IOException{
        handles.add(new RandomAccessFile(file(name), "rw"));
        return handles.size() - 1;
    }

    public int length(int fileIO) throws IOException{
        return (int) handle(fileIO).length();
    }

    public int read(int fileIO, byte[] buf, int off, int len) throws IOException{
        return handle(fileIO).read(buf, off, len);
    }

    public int write(int fileIO, byte[] buf, int off, int len) throws IOException{
        handle(fileIO).write(buf, off, len);
        return len;
    }

    public int close(int fileIO) throws IOException{
        handle(fileIO).close();
        handles.set(fileIO, null);
        return 0;
    }

    /** The file's length when it is there, else -1. */
    public static int exists(String name){
        java.io.File f = file(name);
        return f.isFile() ? (int) f.length() : -1;
    }

    public static int delete(String name) throws IOException{
        if (!file(name).delete()){
            throw new IOException("cannot delete " + name);
        }
        return 0;
    }

    public static int rename(String oldName, String newName) throws IOException{
        if (!file(oldName).renameTo(file(newName))){
            throw new IOException("cannot rename " + oldName + " to " + newName);
        }
        return 0;
    }
}
