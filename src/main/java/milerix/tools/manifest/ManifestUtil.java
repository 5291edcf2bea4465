/*
 * Logs the whole text of the manifest file, reading it through the file system that
 * FileSystemFactory returns for the path IWPathUtil supplies.
 */
package milerix.tools.manifest;

import milerix.tools.fs.FileSystemFactory;
import milerix.tools.fs.IWFileSystem;
import milerix.tools.utils.IWPathUtil;

import org.apache.log4j.Logger;

public class ManifestUtil {

    public final static Logger LOGGER = Logger.getLogger(ManifestUtil.class);

    public static void printManifestFile(){
        try {
            final String path = IWPathUtil.getIWManifestFilePath();
            LOGGER.info("Manifest file: ");
            final IWFileSystem fs = FileSystemFactory.getFileSystem(path);
            try {
                LOGGER.info(fs.readFileToString(path));
            } finally {
                fs.close();
            }
        }catch (Throwable e){
            LOGGER.warn("Could not read Manifest file", e);
        }
    }
}
