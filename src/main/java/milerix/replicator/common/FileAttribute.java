package milerix.replicator.common;

/**
 * File attributes that can be preserved on copy, named by their first letter as in distcp's -p
 * option (r, b, u, g, p, c, a, x, t).
 */
public enum FileAttribute {
    REPLICATION, BLOCKSIZE, USER, GROUP, PERMISSION, CHECKSUMTYPE, ACL, XATTR, TIMES;

    public static FileAttribute getAttribute(char symbol) {
        for (FileAttribute attribute : values()) {
            if (attribute.name().charAt(0) == Character.toUpperCase(symbol)) {
                return attribute;
            }
        }
        throw new IllegalArgumentException("No attribute for " + symbol);
    }
}
