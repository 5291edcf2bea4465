/*
 * Minimal file access: read a whole file as text, then close it.
 */
package milerix.tools.fs;

import java.io.IOException;

public interface IWFileSystem {

    String readFileToString(String path) throws IOException;

    void close() throws IOException;
}
