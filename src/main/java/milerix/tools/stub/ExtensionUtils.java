/*
 * Finds jar directories for user extensions and hands out class loaders for them from a
 * process-wide singleton. getClassLoader lists the files in the extension's directory, then
 * getLoader caches one loader per extension id. That loader is the thread's context loader if it
 * can already load the requested class, otherwise a new DbloreClassLoader over those files with
 * the context loader as parent. addClassLoader later installs a cached DbloreClassLoader as the
 * thread's context loader.
 */
package milerix.tools.stub;

import milerix.tools.config.IWConf;
import milerix.tools.utils.IWPathUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtensionUtils {

    private Map<String, ClassLoader> extensionToClassLoaderMap = new HashMap<>();

    private static ExtensionUtils INSTANCE;

    private ExtensionUtils() {
    }

    public static synchronized ExtensionUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ExtensionUtils();
        }
        return INSTANCE;
    }

    public synchronized ClassLoader getClassLoader(String extensionId, String className)
            throws Exception {
        // The directory is listed and checked on every call, even when a loader is already cached,
        // so a missing or empty directory still throws.
        List<String> jarUrls = getJarFiles(extensionId);
        return getLoader(extensionId, className, jarUrls);
    }

    private ClassLoader getLoader(String extensionName, String className, List<String> jarUrls) {
        ClassLoader classLoader = extensionToClassLoaderMap.get(extensionName);
        // Only the first call for an extension picks its loader; later calls return that loader
        // whatever className or jarUrls they pass.
        if (classLoader == null) {
            if (getClassFromCurrentClassLoader(className) != null) {
                classLoader = Thread.currentThread().getContextClassLoader();
            } else {
                classLoader = new DbloreClassLoader(new URL[]{}, Thread.currentThread().getContextClassLoader());
                final DbloreClassLoader dbloreClassLoader = (DbloreClassLoader) classLoader;
                for (String jarUrl: jarUrls) {
                    dbloreClassLoader.addURL(jarUrl);
                }
            }
            extensionToClassLoaderMap.put(extensionName, classLoader);
        }
        return classLoader;
    }

    public List<String> getJarFiles(String extensionId) throws Exception {
        // Without user_extensions_base_path in the config, the base path is left empty before
        // being joined with the extension id.
        String extensionPath = "";
        if(IWConf.getConfig().containsKey("user_extensions_base_path"))
            extensionPath = IWConf.getConfig().getString("user_extensions_base_path");
        extensionPath = ExtensionUtils.getExtensionsPath(extensionId, extensionPath);
        List<String> jarFiles = getFilesFromPath(extensionPath);
        if (jarFiles == null || jarFiles.isEmpty()) {
            String error = "no jars found at extension path " + extensionPath;
            throw new RuntimeException(error);
        }
        return jarFiles;
    }

    public static List<String> getFilesFromPath(String path) {
        List<String> files = new ArrayList<>();
        // listFiles gives null for a missing path or a non-directory, which yields an empty list;
        // subdirectories are skipped and files are not filtered by extension.
        File[] fileArray = new File(path).listFiles();
        if (fileArray != null) {
            for (File file : fileArray) {
                if (file.isFile()) {
                    files.add(file.getAbsolutePath());
                }
            }
        }
        return files;
    }

    public synchronized Class getClassFromCurrentClassLoader(String className) {
        Class loadedClass = null;
        try {
            // Resolves through the calling thread's context loader, so the result depends on which
            // loader that thread has; a missing class yields null.
            loadedClass = Thread.currentThread().getContextClassLoader().loadClass(className);
        } catch (ClassNotFoundException ignored) {
        }
        return loadedClass;
    }

    public synchronized void addClassLoader(String extensionId){
        if (extensionId == null)
            return;
        try{
            // If the id has no cached loader, or it is not a DbloreClassLoader, the exception is
            // swallowed and the context loader stays unchanged.
            ClassLoader classLoader = extensionToClassLoaderMap.get(extensionId);
            ((DbloreClassLoader) classLoader).setClassLoader();
        }catch (Exception e){}
    }

    public List<String> getJarFilesFromPath(String path) throws Exception {
        List<String> jarFiles = getFilesFromPath(path);
        if (jarFiles == null || jarFiles.isEmpty()) {
            String error = "no jars found at extension path " + path;
            throw new RuntimeException(error);
        }
        return jarFiles;
    }

    public static String getExtensionsPath(String extensionId, String basePath) {
        // The id is appended directly to the helper's result, so if that result is /opt/ext/ and
        // the id is abc, the path is /opt/ext/abc.
        return String.format("%s%s", IWPathUtil.addSeparatorIfNotExists(basePath), extensionId);
    }
}
