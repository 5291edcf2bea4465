/*
 * Reads bits singly or in counted groups, reports how many were read, and handles padding.
 */
package milerix.tools.json.zip;

import java.io.IOException;

public interface BitReader {
    boolean bit()       throws IOException;
    long nrBits();
    boolean pad(int p)  throws IOException;
    int read(int count) throws IOException;
}
