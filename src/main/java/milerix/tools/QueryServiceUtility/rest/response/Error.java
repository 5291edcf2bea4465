/*
 * Holds a numeric code, a short message and a longer description for the error part of a response,
 * set either through the constructor or through the setters.
 */
package milerix.tools.QueryServiceUtility.rest.response;

/**
 * The error part of a service response, encoded as JSON through its getters.
 */
public class Error {
	private int code;
	private String message;
	private String description;

	/**
	 * Leaves code at 0 and both strings null, and unset fields show those values in output.
	 */
	public Error() {

	}

	public Error(int code, String message, String description) {
		this.code = code;
		this.message = message;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Null fields print as the word null, so toString does not fail on an empty Error.
		return "Error [code=" + code + ", message=" + message + ", description=" + description + "]";
	}
}
