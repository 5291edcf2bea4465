/*
 * Converts a long to and from eight bytes in ByteBuffer's default big-endian order.
 */
package milerix.tools.utils;

import java.nio.ByteBuffer;

public class ByteUtils {

    public static byte[] longToBytes(long x) {
        return ByteBuffer.allocate(Long.BYTES).putLong(x).array();
    }

    public static long bytesToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }
}
