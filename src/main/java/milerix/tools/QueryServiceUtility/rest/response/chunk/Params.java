/*
 * Holds the parameters of a chunk request: a table id, a column, a derive function name and a
 * result limit. They come in through the four-argument constructor or through setters after the
 * empty constructor, and toString lists all four.
 */
package milerix.tools.QueryServiceUtility.rest.response.chunk;

public class Params {
	private String table_id;
	private String column;
	private String derive_function;
	/**
	 * This is a primitive int, so an instance built with the empty constructor holds 0 here rather
	 * than null.
	 */
	private int max_results;
	
	public Params(){
		
	}
	
	public Params(String table_id, String column, String derive_function, int max_results){
		this.table_id = table_id;
		this.column = column;
		this.derive_function = derive_function;
		this.max_results = max_results;
	}
	
	public String getTable_id() {
		return table_id;
	}
	public void setTable_id(String table_id) {
		this.table_id = table_id;
	}
	public String getColumn() {
		return column;
	}
	public void setColumn(String column) {
		this.column = column;
	}
	public String getDerive_function() {
		return derive_function;
	}
	public void setDerive_function(String derive_function) {
		this.derive_function = derive_function;
	}
	public int getMax_results() {
		return max_results;
	}
	public void setMax_results(int max_results) {
		this.max_results = max_results;
	}

	@Override
	public String toString() {
		return "Params [table_id=" + table_id + ", column=" + column + ", derive_function=" + derive_function
				+ ", max_results=" + max_results + "]";
	}
	
}
