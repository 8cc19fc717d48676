/*
 * Call lifecycle states, each paired with a display label.
 */
package app.telephony;

public enum CallState {

	CALL_STATE_NULL("Null"),
	CALL_STATE_CALLING("Outgoing Call"),
	CALL_STATE_INCOMING("Incoming Call"),
	CALL_STATE_EARLY("Early"),
	CALL_STATE_CONNECTING("Connecting"),
	CALL_STATE_CONFIRMED("Connected"),
	CALL_STATE_DISCONNECTED("Disconnected"),
	CALL_STATE_REJECT_PENDING("Reject Pending"),
	CALL_STATE_REPLACED("Replaced");


	/**
	 * Display text only; the ProviderUris query strings match constant names such as
	 * CALL_STATE_CONFIRMED, not this label.
	 */
	public final String label;

	CallState(String label) {
		this.label = label;
	}
}
