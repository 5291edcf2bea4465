package milerix.tools.QueryServiceUtility.query.service.metacrawl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named request parameters, echoed back in the service responses in the order they were added.
 */
public class Params {
	private final Map<String, Object> params = new LinkedHashMap<>();

	public void addParam(String name, Object value) {
		params.put(name, value);
	}

	public Object getParam(String name) {
		return params.get(name);
	}

	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return "Params " + params;
	}
}
