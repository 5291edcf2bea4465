package milerix.tools.QueryServiceUtility.rest.response.chunk;

/**
 * One distinct value of the chunk column with the number of rows holding it.
 */
public class Value {
	private String chunk;
	private long count;

	public Value() {

	}

	public Value(String chunk, long count) {
		this.chunk = chunk;
		this.count = count;
	}

	public String getChunk() {
		return chunk;
	}

	public void setChunk(String chunk) {
		this.chunk = chunk;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	@Override
	public String toString() {
		return "Value [chunk=" + chunk + ", count=" + count + "]";
	}
}
