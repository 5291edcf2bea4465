/*
 * Event category whose single constant carries its string form in val().
 */
package milerix.tools.notification;

public enum EVENT {

	SYSTEM("system_event");

	private String val;

	EVENT(String val) {
		this.val = val;
	}

	public String val() {
		return this.val;
	}
}
