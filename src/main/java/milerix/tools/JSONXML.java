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
		String xml = XML.toString(doc);
		return xml;
	}

	/**
	 * Convert JSONObject to xml
	 * 
	 * @param doc
	 * @return xml string
	 */
	public static String JSON2XML(org.json.simple.JSONObject doc) {
		String xml = XML.toString(new JSONObject(doc));
		return xml;
	}

	/**
	 * Convert XML to JSONObject
	 * 
	 * @param xml (String)
	 * @return JSONObject
	 */
	public static JSONObject JSON2XML(String xml) {
		JSONObject json = XML.toJSONObject(xml);
		return json;
	}
}
