/*
 * Finds and loads the implementation class named by a source record's connection settings.
 * getJarParentPath maps connection.extension_id to the path of an ingestion_extensions record,
 * getClassName reads connection.class_name, and getClassFromJar loads that class from the files in
 * that path.
 */
package milerix.tools.stub;

import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import java.net.URL;
import java.util.List;

import org.bson.types.ObjectId;

public class ExtensionWrapper {

    private DBObject sourceObject;

    public ExtensionWrapper(DBObject sourceObject){
        this.sourceObject = sourceObject;
    }

    public Class getClassFromJar(){
        // A new loader is built on each call rather than taken from the ExtensionUtils cache.
        final DbloreClassLoader dbloreClassLoader = new DbloreClassLoader(new URL[]{}, Thread.currentThread().getContextClassLoader());
        String jarParentPath = getJarParentPath();
        if (jarParentPath == null)
            return null;
        List<String> jarFiles = ExtensionUtils.getFilesFromPath(jarParentPath);
        for (String jarUrl: jarFiles) {
            dbloreClassLoader.addURL(jarUrl);
        }
        String className = getClassName();
        // Must come before the lookup, since getClassFromCurrentClassLoader resolves through the
        // thread's context loader; the new loader stays installed on the thread afterwards.
        dbloreClassLoader.setClassLoader();
        return ExtensionUtils.getInstance().getClassFromCurrentClassLoader(className);
    }

    public String getClassName(){
        if(sourceObject.containsField("connection")){
            DBObject connectionObject = (DBObject) sourceObject.get("connection");
            if (connectionObject.containsField("class_name"))
                return connectionObject.get("class_name").toString();
        }
        // null when either connection or class_name is missing.
        return null;
    }

    public String getJarParentPath(){
        if(sourceObject.containsField("connection")){
            DBObject connectionObject = (DBObject) sourceObject.get("connection");
            if (connectionObject.containsField("extension_id")){
                String extensionId = connectionObject.get("extension_id").toString();
                DBObject ingestionExtensionObject = store.getObjectById("ingestion_extensions",new ObjectId(extensionId));
                return ingestionExtensionObject.get("path").toString();
            }
        }
        return null;
    }
}
