/*
 * Writes JSON into an in-memory buffer and returns the text only once the writer's mode is 'd',
 * otherwise null.
 */
package milerix.tools.json;

import java.io.StringWriter;

import org.json.JSONWriter;

public class JSONStringer extends JSONWriter {

     public JSONStringer() {
         super(new StringWriter());
     }

     @Override
     public String toString() {
         return mode == 'd' ? writer.toString() : null;
     }
 }
