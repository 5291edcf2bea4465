/*
 * Loads one datamodel document from the datamodels collection by a fixed id and prints the tableId
 * of every node in its treemap. The root comes first, then each subtree depth-first in the stored
 * order of its children.
 */
package milerix.Babel;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.bson.types.ObjectId;

public class IterateTreeMap {
    private static String datamodelId = "7027f0a0d554a1c2605440dc";
    /**
     * Shared accumulator filled by the walk; it stays null until setDatamodelTableIdList creates
     * it, so iterateTreemap must not run before that.
     */
    private static ArrayList<String> datamodelTableIdList = null;
    
    /**
     * Each child must be a BasicDBObject whose tableId is an ObjectId; a child with no children
     * list ends that branch through the null check.
     */
    private static void iterateTreemap(BasicDBList children) throws IOException {
        if (children == null) {
            return;
        }
        
        Iterator<Object> childrenIter = children.iterator();
        while (childrenIter.hasNext()) {
             BasicDBObject child = (BasicDBObject) childrenIter.next();
             ObjectId datamodel_TableId = (ObjectId) child.get("tableId");
             datamodelTableIdList.add(datamodel_TableId.toString());
             
             BasicDBList childrenList = (BasicDBList) child.get("children");
             iterateTreemap(childrenList);
        }
    }
    
    private static void setDatamodelTableIdList() throws IOException {
        datamodelTableIdList = new ArrayList<>();
        
        DBObject datamodelObj = store.getObjectById("datamodels", new ObjectId(datamodelId));
        
        DBObject treemapObj = (DBObject) datamodelObj.get("treemap");
        ObjectId rootDatamodel_TableId = (ObjectId) treemapObj.get("tableId");
        datamodelTableIdList.add(rootDatamodel_TableId.toString());
        BasicDBList rootChildren = (BasicDBList) treemapObj.get("children");
        
        iterateTreemap(rootChildren);
    }
    public static void main(String[] args) throws Exception {
       setDatamodelTableIdList();
       for (int i = 0; i < datamodelTableIdList.size(); i++) {
           System.out.println(datamodelTableIdList.get(i));
       }
    }
}
