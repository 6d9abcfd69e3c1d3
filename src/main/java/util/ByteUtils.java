package util;

/** Control packets: byte 0 is the command, bytes 1..8 a long argument (big-endian). */
public class ByteUtils {
    public static void putCommand(byte command, byte[] packet) {
        packet[0] = command;
    }

    public static void putLong(long value, byte[] packet) {
        for (int i = 8; i >= 1; i--) {
            packet[i] = (byte) value;
            value >>>= 8;
        }
    }
}
