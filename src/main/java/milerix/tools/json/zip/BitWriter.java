/*
 * Writes single one or zero bits, a value of a given bit width, or padding with a margin.
 */
package milerix.tools.json.zip;

import java.io.IOException;

public interface BitWriter {
    void     one()                          throws IOException;
    void     pad(int margin)                throws IOException;
    void     write(int bits, int width)     throws IOException;
    void     zero()                         throws IOException;
}
