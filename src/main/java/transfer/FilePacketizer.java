package transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Cuts one file into the packets of the stop-and-wait transfer. The header packet is
 * [5][long size][int name length][name, UTF-8]; each data packet is [6][int length][bytes], at
 * most CHUNK bytes. Both carry their length, so they can share one stream with the 9-byte
 * control packets.
 */
public class FilePacketizer {
    public static final byte CMD_FILE_HEADER = 5;
    public static final byte CMD_FILE_DATA = 6;
    static final int CHUNK = 4096;

    private InputStream in;
    private String name = "";
    private long totalBytes;
    private long sentBytes;

    /** Opens the next file to send; false when it can't be read, and then nothing is to be sent. */
    public boolean openFile(String path) {
        close();
        File f = new File(path);
        name = f.getName();
        totalBytes = f.length();
        sentBytes = 0;
        try {
            in = new FileInputStream(f);
        } catch (IOException e) {
            in = null;
            totalBytes = 0;
            return false;
        }
        return true;
    }

    public byte[] getHeaderPacket() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(13 + n.length).put(CMD_FILE_HEADER).putLong(totalBytes)
                .putInt(n.length).put(n).array();
    }

    /** The next data packet, or null once the whole file is sent. */
    public byte[] nextPacket() {
        if (in == null) {
            return null;
        }
        byte[] buf = new byte[CHUNK];
        int n;
        try {
            n = in.read(buf);
        } catch (IOException e) {
            n = -1;
        }
        if (n <= 0) {
            close();
            return null;
        }
        sentBytes += n;
        return ByteBuffer.allocate(5 + n).put(CMD_FILE_DATA).putInt(n).put(buf, 0, n).array();
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /** Full paths of the plain files in dir; empty when the folder is missing. */
    public ArrayList<String> listFiles(String dir) {
        ArrayList<String> paths = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    paths.add(f.getAbsolutePath());
                }
            }
        }
        return paths;
    }

    private void close() {
        try {
            if (in != null) in.close();
        } catch (IOException e) {
        }
        in = null;
    }
}
