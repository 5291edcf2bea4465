/*
 * Holds a stream reply body: the stream parameters plus a list of returned values, each pairing a
 * table id with a value. The list is kept by reference, so later changes made by the caller show
 * here.
 */
package milerix.tools.QueryServiceUtility.rest.response.stream;

import java.util.List;

public class Result{
	private List<ReturnValue> values;
	private StreamParams params;

	public Result(){

	}

	public Result(StreamParams params, List<ReturnValue> values){
		this.params = params;
		this.values = values;
	}


	public StreamParams getParams() {
		return params;
	}

	public void setParams(StreamParams params) {
		this.params = params;
	}

	public List<ReturnValue> getValues() {
		return values;
	}
	public void setValues(List<ReturnValue> values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return "Result [params=" + params + ", values=" + values + "]";
	}

}
