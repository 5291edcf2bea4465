package milerix.tools.QueryServiceUtility.rest.response.chunk;

import java.util.List;

/**
 * Pairs the request params with the chunks found; values is null in an error response.
 */
public class Result {
	private Params params;
	private List<Value> values;

	public Result() {

	}

	public Result(Params params, List<Value> values) {
		this.params = params;
		this.values = values;
	}

	public Params getParams() {
		return params;
	}

	public void setParams(Params params) {
		this.params = params;
	}

	public List<Value> getValues() {
		return values;
	}

	public void setValues(List<Value> values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return "Result [params=" + params + ", values=" + values + "]";
	}
}
