/*
 * Holds content URIs for the telephony provider's tables and SQL selection strings for querying
 * its calls table. Each selection compares the callState and mediaState columns with enum constant
 * names. The name() calls and the bare constants give the same text because neither CallState nor
 * MediaState overrides toString().
 */
package app.telephony;

import android.net.Uri;

public class ProviderUris {
	public static final Uri callsUri = Uri.parse("content://com.cisco.phone.provider/calls");
	public static final Uri accountsUri = Uri.parse("content://com.cisco.phone.provider/accts");
	public static final Uri serversUri = Uri.parse("content://com.cisco.phone.provider/servers");
	public static final Uri loginUri = Uri.parse("content://com.cisco.phone.provider/login");
	public static final Uri telephonyFeaturesUri =
			Uri.parse("content://com.cisco.phone.provider/telephony_features");
	public static final Uri conferenceParticipantsUri =
			Uri.parse("content://com.cisco.phone.provider/conference_participants");

	/**
	 * Visible live calls: excludes disconnected and null states, and rows whose isBackgroundCall
	 * is '1'.
	 */
	public static final String callsSelection = "callState<>'" + CallState.CALL_STATE_DISCONNECTED.name()
			+ "' AND isBackgroundCall<>'1' AND callState<>'" + CallState.CALL_STATE_NULL + "'";
	public static final String activeSelection =
			"callState<>'" + CallState.CALL_STATE_DISCONNECTED.name()
					+ "' AND callState<>'" + CallState.CALL_STATE_NULL
					+ "' AND mediaState='" + MediaState.MEDIA_STATE_ACTIVE + "'";
	/**
	 * Of the five media states, only MEDIA_STATE_ACTIVE and MEDIA_STATE_REMOTE_HOLD pass this
	 * filter.
	 */
	public static final String activeMediaSelection =
			"callState<>'" + CallState.CALL_STATE_DISCONNECTED.name()
					+ "' AND callState<>'" + CallState.CALL_STATE_NULL
					+ "' AND mediaState<>'" + MediaState.MEDIA_STATE_NULL
					+ "' AND mediaState<>'" + MediaState.MEDIA_STATE_LOCAL_HOLD
					+ "' AND mediaState<>'" + MediaState.MEDIA_STATE_ERROR + "'";
	public static final String confirmedSelection =
			"callState='" + CallState.CALL_STATE_CONFIRMED.name() + "'";
	/**
	 * Live but not yet connected calls, such as CALL_STATE_INCOMING or CALL_STATE_EARLY rows.
	 */
	public static final String pendingSelection =
			"callState<>'" + CallState.CALL_STATE_DISCONNECTED.name()
					+ "' AND callState<>'" + CallState.CALL_STATE_NULL
					+ "' AND callState<>'" + CallState.CALL_STATE_CONFIRMED.name() + "'";

	/**
	 * Appends the id as a path segment, so callId 5 gives the calls URI ending in /calls/5.
	 */
	public static Uri getCallUri(final int callId) {
		return callsUri.buildUpon().appendPath(Integer.toString(callId)).build();
	}
}
