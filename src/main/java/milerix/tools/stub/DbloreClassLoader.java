package milerix.tools.stub;

import java.net.URL;
import java.net.URLClassLoader;

public class DbloreClassLoader extends URLClassLoader {

    public DbloreClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Changes the context class loader of the calling thread only.
     */
    public void setClassLoader() {
        Thread.currentThread().setContextClassLoader(this);
    }

    @Override
    protected void addURL(URL url) {
        super.addURL(url);
    }

    // Registers a local jar file, given by its file system path, with this loader
    public void addURL(String path){
        try{
            URL url = new URL("jar", "", "file:" + path + "!/");
            addURL(url);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
