/*
 * Plain alert-kind constants with no fields beyond name and ordinal.
 */
package app.telephony;

public enum AlertType {
	ALERT_TYPE_NONE(), ALERT_TYPE_WEB_PUSH(),
	ALERT_TYPE_NEW_PTT(), ALERT_TYPE_CONF(),
	ALERT_TYPE_RECORD()
}
