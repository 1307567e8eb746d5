/*
 * Static helpers for copying byte streams or files and for splitting a SQL script into statements.
 * The String and File copy overloads open file streams and so resolve to the channel-based
 * overload, while other stream types go through the buffered loop. The parseSqlFile overloads all
 * wrap their source in a BufferedReader and meet in one parser, which drops comment lines and
 * splits on semicolons.
 */
package com.welroro.isk.milepost.distance.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;

/**
 * File helper.
 */
public class FileHelper {

    /**
     * Copies in 1024-byte chunks until read reports end of stream, then flushes and closes out and
     * closes in; the nested finally blocks close in even if flushing or closing out throws, so
     * neither stream can be reused afterwards.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        finally {
            try {
                if (out != null) {
                    try {
                        out.flush();
                    }
                    finally {
                        out.close();
                    }
                }
            }
            finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    public static void copyFile(String src, String dst) throws IOException {
        try (FileInputStream in = new FileInputStream(src)) { // closed also when dst can't be opened
            // Because both arguments are file streams, Java picks the more specific
            // FileInputStream/FileOutputStream overload, not the InputStream one.
            copyFile(in, new FileOutputStream(dst));
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (FileInputStream in = new FileInputStream(src)) { // closed also when dst can't be opened
            copyFile(in, new FileOutputStream(dst));
        }
    }

    public static void copyFile(FileInputStream src, FileOutputStream dst) throws IOException {
        FileChannel inChannel = src.getChannel();
        FileChannel outChannel = dst.getChannel();

        try {
            // Transfers from position 0 up to the input channel's size as measured when the call
            // starts.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
            }
            finally {
                if (outChannel != null) {
                    outChannel.close();
                }
            }
        }
    }

    public static String[] parseSqlFile(String filepath) throws IOException {
        return parseSqlFile(new BufferedReader(new FileReader(filepath)));
    }

    public static String[] parseSqlFile(InputStream fstream) throws IOException {
        return parseSqlFile(new BufferedReader(new InputStreamReader(fstream)));
    }

    public static String[] parseSqlFile(Reader reader) throws IOException {
        return parseSqlFile(new BufferedReader(reader));
    }

    public static String[] parseSqlFile(BufferedReader br) throws IOException {

        // Example: the lines 'CREATE TABLE t (a);' and 'INSERT INTO t VALUES (1);' become 'CREATE
        // TABLE t (a); INSERT INTO t VALUES (1); ', which the final split turns into two
        // statements without their semicolons; split drops the trailing empty piece.
        StringBuilder sb = new StringBuilder();

        // Read SQL file line by line

        String inline;
        String discardingComment = null;

        while ((inline = br.readLine()) != null) {

            inline = inline.trim();

            if (discardingComment == null) {

                // If line starts with /*, discard all content until */

                if (inline.startsWith("/*")) {
                    if (!inline.endsWith("*/")) {
                        discardingComment = "/*";
                    }
                } else if (inline.startsWith("{")) {
                    if (!inline.endsWith("}")) {
                        discardingComment = "{";
                    }
                } else if (!inline.startsWith("--") && !inline.equals("")) { // If line starts with --, it is a comment
                    sb.append(inline).append(' '); // a space keeps the tokens of two lines apart
                }
            } else {
                if(discardingComment.equals("/*")) {
                    if (inline.endsWith("*/")) {
                        discardingComment = null;
                    }
                }
                else if(discardingComment.equals("{")) {
                    if (inline.endsWith("}")) {
                        discardingComment = null;
                    }
                }
            }
        }

        // Closing the BufferedReader also closes the stream or reader the caller passed in.
        br.close();

        // Here is our splitter ! We use ";" as a delimiter for each request
        // then we are sure to have well formed statements
        return sb.toString().split(";\\s*");
    }
}
