/*
 * Media states of a call with display labels; ProviderUris filters the mediaState column on the
 * constant names.
 */
package app.telephony;

public enum MediaState {
	MEDIA_STATE_NULL("Null"),
	MEDIA_STATE_ACTIVE("Active"),
	MEDIA_STATE_LOCAL_HOLD("Hold"),
	MEDIA_STATE_REMOTE_HOLD("Held"),
	MEDIA_STATE_ERROR("Error"),
	;

	public final String label;

	MediaState(String label) {
		this.label = label;
	}

}
