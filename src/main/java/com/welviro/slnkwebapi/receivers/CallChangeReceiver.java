/*
 * Turns SIP call and media state broadcasts into web API events. onReceive drops the intent unless
 * the web API is enabled and a call-state or media-state change flag is set. It then reads the
 * call row and the account row through the content resolver and maps the stored call and media
 * state to a remote-state label with calculateCallState. Events are posted according to the
 * intent's call-state string. Incoming and outgoing setups post a call event plus a state-change
 * event, while confirmed and disconnected calls post only a state-change event whose caller and
 * called fields swap order with call direction.
 */
package com.welviro.slnkwebapi.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.push.EventPublisher;
import app.telephony.CallState;
import app.telephony.LogUtil;
import app.telephony.MediaState;
import app.telephony.ProviderUris;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;

/**
 * 
 * Call change broadcast receiver.
 * 
 */
public class CallChangeReceiver extends BroadcastReceiver {

	private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
	private EventPublisher updater;

	// ------------ private methods ----------------------------

	private String calculateCallState(boolean isIncoming, boolean inConference, CallState callState, MediaState mediaState, int respCode) {
		// Maps the provider's call and media state to the label sent as remote state. EARLY
		// depends on direction: incoming gives Offering, outgoing with response code 180 gives
		// Ringback, and any other outgoing code breaks out to Unknown. DISCONNECTED logs a warning
		// but still returns Disconnected.
		switch (callState) {
		case CALL_STATE_NULL:
			return "Null";
		case CALL_STATE_CALLING:
			return "Setup";
		case CALL_STATE_INCOMING:
			return "Offering";
		case CALL_STATE_EARLY:
			if (isIncoming) {
				return "Offering";
			} else if (respCode == 180) {
				return "Ringback";
			}
			// Outgoing EARLY without a 180 leaves the switch and returns Unknown below.
			break;
		case CALL_STATE_CONNECTING:
			return "Setup";
		case CALL_STATE_CONFIRMED:
			// CONFIRMED is split by media state into local hold, remote hold and active, each with
			// a conference variant; for example, remote hold while in conference gives
			// CallConfHeld.
			switch (mediaState) {
			case MEDIA_STATE_LOCAL_HOLD:
				return inConference ? "CallConfHold" : "CallHold";
			case MEDIA_STATE_REMOTE_HOLD:
				return inConference ? "CallConfHeld" : "CallHeld";
			case MEDIA_STATE_ACTIVE:
				return inConference ? "CallConference" : "Connected";
			default:
				LogUtil.logWarning("WebAPI", logTag, "calculateCallState", "invalid media state=" + mediaState);
				return "Unknown";
			}
		case CALL_STATE_DISCONNECTED:
			LogUtil.logWarning("WebAPI", logTag, "calculateCallState", "invalid phone state=" + callState);
			return "Disconnected";
		default:
			LogUtil.logWarning("WebAPI", logTag, "calculateCallState", "Unknown phone state=" + callState);
		}
		return "Unknown";
	}

	/**
	 * The field is not assigned in this class, so each broadcast gets a fresh EventPublisher.
	 */
	private EventPublisher getUpdater(Context context) {
		if (updater == null) {
			return new EventPublisher(context);
		} else {
			return updater;
		}
	}

	// ------- overridden method ---------------------

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.logDebug("WebAPI", logTag, "onReceive", intent.getAction());
		// if web API is disabled - do not process
		if (!WebApiSettings.getInstance().isWebApiEnabled()) {
			return;
		}
		LogUtil.logDebug("WebAPI", logTag, "updater", "SIP call state change received");
		EventPublisher updater = getUpdater(context);
		// check for mediaState and CallState booleans
		boolean isMediaState = intent.getBooleanExtra("cisco.intent.extra.mediaStateChanged", false);
		boolean isCallState = intent.getBooleanExtra("cisco.intent.extra.callStateChanged", false);
		// Either flag alone is enough to continue; with both absent or false there is nothing to
		// report.
		if ((!isMediaState) && (!isCallState)) {
			LogUtil.logDebug("WebAPI", logTag, "updater", "no state change, ignore intent");
			return;
		} else {
			LogUtil.logDebug("WebAPI", logTag, "updater", "SIP call state or media state change true");
		}

		// Only this string picks which events are posted below, compared against CallState
		// constant names; remoteState instead comes from the provider row.
		String checkState = intent.getStringExtra("cisco.intent.extra.callstate");
		int callId = intent.getIntExtra("cisco.intent.extra.callid", -1);
		int tableIndex = intent.getIntExtra("cisco.intent.extra.tableIndex", 0);
		// Both indices read the same extra, so the account row looked up is the one whose _id
		// equals the table index.
		int accountIndex = intent.getIntExtra("cisco.intent.extra.tableIndex", 0);
		int numberActiveCalls = intent.getIntExtra("cisco.intent.extra.numberActiveCalls", 0);
		// Fill string to build and instantiate stateChangeEvent
		ContentResolver cr = context.getContentResolver();

		// If the call row is missing, these keep their defaults (null names, empty remoteState,
		// not incoming, duration 0) and the events below are still posted with them.
		String incomingCallerDisplayName = null, incomingCallerUser = null, remoteState = "";
		String calledNumDisplay = null, calledNumUser = null;
		boolean isIncoming = false;
		long callDuration = 0;

		// grab call information
		Cursor callRowCursor = cr.query(ProviderUris.getCallUri(callId), null, null, null, null);
		if (callRowCursor != null) {
			if (callRowCursor.moveToFirst()) {
				incomingCallerDisplayName = callRowCursor.getString(callRowCursor.getColumnIndex("farDispName"));
				incomingCallerUser = callRowCursor.getString(callRowCursor.getColumnIndex("farUserName"));
				isIncoming = callRowCursor.getInt(callRowCursor.getColumnIndex("incoming")) != 0;
				callDuration = callRowCursor.getInt(callRowCursor.getColumnIndex("msDurationConnect"));
				boolean inConference = callRowCursor.getInt(callRowCursor.getColumnIndex("inConference")) != 0;

				int respCode = callRowCursor.getInt(callRowCursor.getColumnIndex("respCode"));
				// Get call state from call row cursor
				String mediaStateString = callRowCursor.getString(callRowCursor.getColumnIndex("mediaState"));
				// The stored strings must exactly match enum constant names, since valueOf throws
				// IllegalArgumentException otherwise.
				MediaState mediaState = MediaState.valueOf(mediaStateString);
				String callStateString = callRowCursor.getString(callRowCursor.getColumnIndex("callState"));
				CallState callState = CallState.valueOf(callStateString);
				remoteState = calculateCallState(isIncoming, inConference, callState, mediaState, respCode);

			}
			// Closed whether or not a row was found.
			callRowCursor.close();
		} else {
			LogUtil.logError("WebAPI", logTag, "onReceive", "Could not get cursor in callRowUri");
		}

		// grab account information
		Cursor accountRowCursor = cr.query(ProviderUris.accountsUri, null, "_id=" + accountIndex, null, null);
		if (accountRowCursor != null) {
			if (accountRowCursor.moveToFirst()) {
				// Called
				calledNumDisplay = accountRowCursor.getString(accountRowCursor.getColumnIndex("acctDispName"));
				calledNumUser = accountRowCursor.getString(accountRowCursor.getColumnIndex("acctUserName"));
			}
			accountRowCursor.close();
		} else {
			LogUtil.logError("WebAPI", logTag, "onReceive", "Could not get cursor in acctsUri");
		}

		// incomming call
		if (checkState.equals(CallState.CALL_STATE_INCOMING.name())) {
			// Incoming: the call row gives the far end and the account row gives this line. The
			// 0-based table index is sent 1-based, so index 0 is posted as "1". The call-state
			// string matches at most one constant, so only one of these blocks runs.
			updater.postIncomingCallEvent(incomingCallerDisplayName, incomingCallerUser, calledNumDisplay, calledNumUser, String.valueOf(tableIndex + 1));
			// update status yard-stick
			updater.postStateChangeEvent(String.valueOf(tableIndex + 1), calledNumUser, String.valueOf(callId), remoteState, "OK", "Incoming", String.valueOf(callDuration), calledNumDisplay, calledNumUser, incomingCallerDisplayName,
					incomingCallerUser);
		}
		// outgoing call
		if (checkState.equals(CallState.CALL_STATE_CALLING.name()) || (checkState.equals(CallState.CALL_STATE_EARLY.name()) && (!isIncoming))) {
			// Outgoing covers CALLING and an EARLY state on a non-incoming call; the far-end and
			// account name pairs are passed in the opposite order from the incoming block.
			LogUtil.logDebug("WebAPI", logTag, "updater", "calling call count: " + numberActiveCalls);
			updater.postOutgoingCallEvent(calledNumDisplay, calledNumUser, incomingCallerDisplayName, incomingCallerUser, String.valueOf(tableIndex + 1));
			updater.postStateChangeEvent(String.valueOf(tableIndex + 1), calledNumUser, String.valueOf(callId), remoteState, "OK", "Outgoing", String.valueOf(callDuration), incomingCallerDisplayName, incomingCallerUser, calledNumDisplay,
					calledNumUser);
		}
		// confirmed Call
		if (checkState.equals(CallState.CALL_STATE_CONFIRMED.name())) {
			LogUtil.logDebug("WebAPI", logTag, "updater", "confirmed call count: " + numberActiveCalls);
			// For a confirmed call, the direction stored in the call row picks the argument order,
			// mirroring the setup blocks, and no separate call event is posted.
			if (!isIncoming) {
				updater.postStateChangeEvent(String.valueOf(tableIndex + 1), calledNumUser, String.valueOf(callId), remoteState, "OK", "Outgoing", String.valueOf(callDuration), incomingCallerDisplayName, incomingCallerUser,
						calledNumDisplay, calledNumUser);
			} else {
				updater.postStateChangeEvent(String.valueOf(tableIndex + 1), calledNumUser, String.valueOf(callId), remoteState, "OK", "Incoming", String.valueOf(callDuration), calledNumDisplay, calledNumUser,
						incomingCallerDisplayName, incomingCallerUser);
			}

		} // Disconnected Call
		if (checkState.equals(CallState.CALL_STATE_DISCONNECTED.name())) {
			LogUtil.logDebug("WebAPI", logTag, "updater", "disconnected call count: " + numberActiveCalls);
			// Disconnected uses the same direction rule; remoteState here is whatever
			// calculateCallState derived from the row, Disconnected when the row already says so.
			if (!isIncoming) {
				updater.postStateChangeEvent(String.valueOf(tableIndex + 1), calledNumUser, String.valueOf(callId), remoteState, "OK", "Outgoing", String.valueOf(callDuration), incomingCallerDisplayName, incomingCallerUser,
						calledNumDisplay, calledNumUser);
			} else {
				updater.postStateChangeEvent(String.valueOf(tableIndex + 1), calledNumUser, String.valueOf(callId), remoteState, "OK", "Incoming", String.valueOf(callDuration), calledNumDisplay, calledNumUser,
						incomingCallerDisplayName, incomingCallerUser);
			}
		}
	}
}
