/*
 * Service control actions, each mapped to a lower-case wire string that toString returns.
 */
package app.telephony;

import java.util.HashMap;
import java.util.Map;

public enum ServiceControlAction {
	SERVICE_CONTROL_ACTION_NONE("none"),
	SERVICE_CONTROL_ACTION_RESTART("restart"),
	SERVICE_CONTROL_ACTION_RESET("reset"),
	SERVICE_CONTROL_ACTION_APPLY_CONFIG("apply-config"),
	SERVICE_CONTROL_ACTION_CALL_PRESERVATION("call-preservation"),
	SERVICE_CONTROL_ACTION_CHECK_VERSION("check-version"),
	SERVICE_CONTROL_ACTION_LOG_BUNDLE("prt-report");

	private final String value;

	/**
	 * Keyed by toString, so by the wire string such as "apply-config", and filled once in the
	 * static block.
	 */
	private static final Map<String, ServiceControlAction> lookup = new HashMap<String, ServiceControlAction>();

	static {
		for (ServiceControlAction val : values())
			lookup.put(val.toString(), val);
	}

	ServiceControlAction(String value) {
		this.value = value;
	}

	/**
	 * Returns the wire value, not the constant name, so SERVICE_CONTROL_ACTION_LOG_BUNDLE prints
	 * "prt-report".
	 */
	public String toString() {
		return value;
	}
}
