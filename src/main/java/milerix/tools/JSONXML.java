package milerix.tools;

import org.json.JSONObject;
import org.json.XML;

public class JSONXML {
	/**
	 * Convert JSONObject to xml
	 * 
	 * @param doc
	 * @return xml string
	 */
	public String JSON2XML(JSONObject doc) {
		return XML.toString(doc);
	}

	/**
	 * Convert JSONObject to xml
	 * 
	 * @param doc
	 * @return xml string
	 */
	public static String JSON2XML(org.json.simple.JSONObject doc) {
		return XML.toString(new JSONObject(doc));
	}

	/**
	 * Convert XML to JSONObject
	 * 
	 * @param xml (String)
	 * @return JSONObject
	 */
	public static JSONObject XML2JSON(String xml) {
		return XML.toJSONObject(xml);
	}
}
