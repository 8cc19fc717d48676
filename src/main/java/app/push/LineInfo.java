/*
 * Models one phone line for the call-state report that XmlBuilder.callStateResponseXml writes: the
 * line's key number, directory number and state, plus a list of calls on that line. Each call
 * stores its reference, appearance index, state, duration, both parties and an incoming flag. The
 * flag decides whether the parties are written as stored or swapped.
 */
package app.push;

import java.util.ArrayList;

public class LineInfo {

	/**
	 * Calls on this line, which callStateResponseXml writes in list order; the field is final, so
	 * the list reference never changes once the LineInfo exists.
	 */
	final ArrayList<CallInfo> calls = new ArrayList<CallInfo>();

	public String lineKeyNum = "", lineDirNum = "", lineState = "";

	/**
	 * Like every String setter in this class, null is ignored, so the field keeps its previous
	 * value, which starts as the empty string.
	 */
	public void setLineKeyNum(String input) {
		if (input != null)
			lineKeyNum = input;
	}

	public void setLineDirNum(String input) {
		if (input != null)
			lineDirNum = input;
	}

	public void setLineState(String input) {
		if (input != null)
			lineState = input;
	}

	class CallInfo {

		/**
		 * Starts false, so a call is written as Outgoing until setIncoming(true) is called.
		 */
		public boolean incoming = false;

		public String callReference = "", uiAppearanceIndex = "", callState = "", calledPartyName = "", calledPartyDirNum = "", callingPartyName = "",
				callingPartyDirNum = "", callDuration = "";

		public CallInfo() {
		}

		public void setCallDuration(String input) {
			if (input != null)
				callDuration = input;
		}

		public void setCallReference(String input) {
			if (input != null)
				callReference = input;
		}

		public void setCallState(String input) {
			if (input != null)
				callState = input;
		}

		public void setUiAppearanceIndex(String input) {
			if (input != null)
				uiAppearanceIndex = input;
		}

		public void setCallingPartyName(String input) {
			if (input != null)
				callingPartyName = input;
		}

		public void setCallingPartyDirNum(String input) {
			if (input != null)
				callingPartyDirNum = input;
		}

		public void setIncoming(boolean input) {
			incoming = input;
		}

		public void setCalledPartyName(String input) {
			if (input != null)
				calledPartyName = input;
		}

		public void setCalledPartyDirNum(String input) {
			if (input != null)
				calledPartyDirNum = input;
		}
	}
}
