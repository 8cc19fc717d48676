/*
 * Builds the XML strings the push code produces, each from values stored on one builder instance.
 * Callers fill fields through the setters, then call one of the Xml methods. Each method creates
 * its own XmlSerializer over a fresh StringWriter, writes an indented UTF-8 document and returns
 * the text. Unset fields stay empty strings, so their elements are written empty rather than left
 * out. On any exception the method logs it and returns the empty string. callStateResponseXml is
 * the only method that reads a LineInfo list instead of the builder's fields.
 */
package app.push;

import android.util.Xml;

import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

import app.telephony.LogUtil;

public class XmlBuilder {
	/**
	 * Class name found at run time through MethodHandles and passed to LogUtil.logError as the
	 * source of each logged failure.
	 */
	private static final String simpleName = MethodHandles.lookup().lookupClass().getSimpleName();

	/**
	 * All values start as empty strings. The null-checking setters keep the last non-null value,
	 * so one instance can be reused with only the changed fields set between documents.
	 */
	private String rootTag = "", phoneIp = "", cellularIp = "", macAddress = "", lineNumber = "", callingPartyName = "", callingPartyNumber = "",
			calledPartyName = "", calledPartyNumber = "", timeStamp = "", lineDirNum = "", lineState = "", callState = "", callType = "", callReference = "",
			callDuration = "", bssid = "", stillAlarm = "", tiltAlarm = "", runningAlarm = "", duressAlarm = "", phoneDn = "", appLoadId = "", bootRom = "",
			modelNumber = "", dhcpServer = "", subnetMask = "", provServer = "", defaultRouter = "", dnsServer1 = "", dnsServer2 = "", dhcpEnabled = "",
			extraTag = "", latitude = "", longitude = "", alertType = "";

	/**
	 * Writes rootTag around nine text elements in the order marked 1 to 9, from the addresses
	 * through the party names and numbers to the timestamp and line number. The root element's
	 * name comes only from setRootTag.
	 */
	public String callEventXml() {
		String result = "";
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			// A null standalone argument leaves the standalone attribute out of the declaration,
			// and the indent feature on the next line makes the output span indented lines.
			serializer.startDocument("UTF-8", null);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", rootTag);
			serializer.startTag("", "PhoneIP"); // 1
			serializer.text(phoneIp);
			serializer.endTag("", "PhoneIP");
			serializer.startTag("", "CellularIP"); // 2
			serializer.text(cellularIp);
			serializer.endTag("", "CellularIP");
			serializer.startTag("", "MACAddress"); // 3
			serializer.text(macAddress);
			serializer.endTag("", "MACAddress");
			serializer.startTag("", "CallingPartyName"); // 4
			serializer.text(callingPartyName);
			serializer.endTag("", "CallingPartyName");
			serializer.startTag("", "CallingPartyNumber"); // 5
			serializer.text(callingPartyNumber);
			serializer.endTag("", "CallingPartyNumber");
			serializer.startTag("", "CalledPartyName"); // 6
			serializer.text(calledPartyName);
			serializer.endTag("", "CalledPartyName");
			serializer.startTag("", "CalledPartyNumber"); // 7
			serializer.text(calledPartyNumber);
			serializer.endTag("", "CalledPartyNumber");
			serializer.startTag("", "TimeStamp"); // 8
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");
			serializer.startTag("", "LineNumber"); // 9
			serializer.text(lineNumber);
			serializer.endTag("", "LineNumber");
			serializer.endTag("", rootTag);
			serializer.endDocument();
			// Reached only when every write succeeded, so a failure never returns a half-written
			// document.
			result = writer.toString();
		} catch (Exception e) {
			// Logs and falls through, leaving result as the empty string that is returned.
			LogUtil.logError("WebAPI", simpleName, "getCallEventXML", "cannot create XML document for CallEvent :" + e.toString());
		}

		return result;
	}

	/**
	 * Writes one CallLineInfo per LineInfo in list order, each with key number, directory number,
	 * state and one CallInfo per entry in its calls list. A null list yields only the
	 * ExampleIPPhone root, and a line with no calls yields a CallLineInfo without CallInfo
	 * children. None of the builder's own fields are read here.
	 */
	public String callStateResponseXml(ArrayList<LineInfo> input) {
		String result = "";
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", "ExampleIPPhone");

			if (input != null) {
				for (int lCount = 0; lCount < input.size(); lCount++) {
					LineInfo line = input.get(lCount);
					serializer.startTag("", "CallLineInfo");
					serializer.startTag("", "LineKeyNum");
					serializer.text(line.lineKeyNum);
					serializer.endTag("", "LineKeyNum");
					serializer.startTag("", "LineDirNum");
					serializer.text(line.lineDirNum);
					serializer.endTag("", "LineDirNum");
					serializer.startTag("", "LineState");
					serializer.text(line.lineState);
					serializer.endTag("", "LineState");
					ArrayList<LineInfo.CallInfo> calls = line.calls;
					if (calls != null) {
						for (int cCount = 0; cCount < calls.size(); cCount++) {
							LineInfo.CallInfo call = calls.get(cCount);
							serializer.startTag("", "CallInfo");
							serializer.startTag("", "CallReference");
							serializer.text(call.callReference);
							serializer.endTag("", "CallReference");
							serializer.startTag("", "CallState");
							serializer.text(call.callState);
							serializer.endTag("", "CallState");
							serializer.startTag("", "UIAppearanceIndex");
							serializer.text(call.uiAppearanceIndex);
							serializer.endTag("", "UIAppearanceIndex");
							// For an incoming call the stored fields go out under their own names:
							// a calledPartyName of Desk stays CalledPartyName Desk, while the else
							// branch would write it as CallingPartyName.
							if (call.incoming) {
								serializer.startTag("", "CallType");
								serializer.text("Incoming");
								serializer.endTag("", "CallType");
								serializer.startTag("", "CalledPartyName");
								serializer.text(call.calledPartyName);
								serializer.endTag("", "CalledPartyName");
								serializer.startTag("", "CalledPartyDirNum");
								serializer.text(call.calledPartyDirNum);
								serializer.endTag("", "CalledPartyDirNum");

								serializer.startTag("", "CallingPartyName");
								serializer.text(call.callingPartyName);
								serializer.endTag("", "CallingPartyName");
								serializer.startTag("", "CallingPartyDirNum");
								serializer.text(call.callingPartyDirNum);
								serializer.endTag("", "CallingPartyDirNum");
							} else {
								// outgoing calls report the stored called and calling parties swapped
								serializer.startTag("", "CallType");
								serializer.text("Outgoing");
								serializer.endTag("", "CallType");
								serializer.startTag("", "CalledPartyName");
								serializer.text(call.callingPartyName);
								serializer.endTag("", "CalledPartyName");
								serializer.startTag("", "CalledPartyDirNum");
								serializer.text(call.callingPartyDirNum);
								serializer.endTag("", "CalledPartyDirNum");

								serializer.startTag("", "CallingPartyName");
								serializer.text(call.calledPartyName);
								serializer.endTag("", "CallingPartyName");
								serializer.startTag("", "CallingPartyDirNum");
								serializer.text(call.calledPartyDirNum);
								serializer.endTag("", "CallingPartyDirNum");
							}
							// Duration is written for both call types, after the party elements.
							serializer.startTag("", "CallDuration");
							serializer.text(call.callDuration);
							serializer.endTag("", "CallDuration");
							serializer.endTag("", "CallInfo");
						}
					}

					serializer.endTag("", "CallLineInfo");
				}
			}
			serializer.endTag("", "ExampleIPPhone");
			serializer.endDocument();
			result = writer.toString();
		} catch (Exception e) {
			LogUtil.logError("WebAPI", simpleName, "getCallStateResponseXML", "cannot create XML document for getCallStateResponseXML :" + e.toString());
		}

		return result;
	}

	/**
	 * Writes device details inside fixed ExampleIPPhone and DeviceInformation elements, so rootTag
	 * has no effect on this document.
	 */
	public String deviceInfoResponseXml() {
		String result = "";
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", "ExampleIPPhone");
			serializer.startTag("", "DeviceInformation");

			serializer.startTag("", "MACAddress");
			serializer.text(macAddress);
			serializer.endTag("", "MACAddress");
			serializer.startTag("", "PhoneDN");
			serializer.text(phoneDn);
			serializer.endTag("", "PhoneDN");
			serializer.startTag("", "AppLoadID");
			serializer.text(appLoadId);
			serializer.endTag("", "AppLoadID");
			serializer.startTag("", "BootROM");
			serializer.text(bootRom);
			serializer.endTag("", "BootROM");
			serializer.startTag("", "ModelNumber");
			serializer.text(modelNumber);
			serializer.endTag("", "ModelNumber");
			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");

			serializer.endTag("", "DeviceInformation");
			serializer.endTag("", "ExampleIPPhone");
			serializer.endDocument();
			result = writer.toString();
		} catch (Exception e) {
			LogUtil.logError("WebAPI", simpleName, "getDeviceInfoResponseXML", "cannot create XML document for SafeEvent :" + e.toString());
		}

		return result;
	}

	/**
	 * Writes the addresses, then a CallLineInfo whose LineKeyNum comes from lineNumber and whose
	 * LineDirNum is the input argument rather than the lineDirNum field, followed by the extra
	 * element and the timestamp.
	 */
	public String safeEventXml(String input) {
		String result = "";
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", rootTag);
			serializer.startTag("", "PhoneIP");
			serializer.text(phoneIp);
			serializer.endTag("", "PhoneIP");
			serializer.startTag("", "CellularIP");
			serializer.text(cellularIp);
			serializer.endTag("", "CellularIP");
			serializer.startTag("", "MACAddress");
			serializer.text(macAddress);
			serializer.endTag("", "MACAddress");
			serializer.startTag("", "CallLineInfo");
			serializer.startTag("", "LineKeyNum");
			serializer.text(lineNumber);
			serializer.endTag("", "LineKeyNum");
			serializer.startTag("", "LineDirNum");
			serializer.text(input);
			serializer.endTag("", "LineDirNum");
			serializer.endTag("", "CallLineInfo");
			// Writes an empty element named by whatever setExtraTag stored, so calls to this
			// method can produce documents that differ only in this element and rootTag.
			serializer.startTag("", extraTag);
			serializer.endTag("", extraTag);
			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");
			serializer.endTag("", rootTag);
			serializer.endDocument();
			result = writer.toString();
		} catch (Exception e) {
			LogUtil.logError("WebAPI", simpleName, "getSafeEventXML", "cannot create XML document for SafeEvent :" + e.toString());
		}

		return result;
	}

	/**
	 * Writes network settings under fixed root names. phoneIp appears here as IPAddress, and
	 * DNSSuffix is always empty because it gets a literal empty string rather than a field.
	 */
	public String networkInfoResponseXml() {
		String result = "";
		try {

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", "ExampleIPPhone");
			serializer.startTag("", "NetworkConfiguration");

			serializer.startTag("", "DHCPServer");
			serializer.text(dhcpServer);
			serializer.endTag("", "DHCPServer");
			serializer.startTag("", "MACAddress");
			serializer.text(macAddress);
			serializer.endTag("", "MACAddress");
			serializer.startTag("", "DNSSuffix");
			serializer.text("");
			serializer.endTag("", "DNSSuffix");
			serializer.startTag("", "IPAddress");
			serializer.text(phoneIp);
			serializer.endTag("", "IPAddress");

			serializer.startTag("", "CellularIP");
			serializer.text(cellularIp);
			serializer.endTag("", "CellularIP");

			serializer.startTag("", "SubnetMask");
			serializer.text(subnetMask);
			serializer.endTag("", "SubnetMask");
			serializer.startTag("", "ProvServer");
			serializer.text(provServer);
			serializer.endTag("", "ProvServer");
			serializer.startTag("", "DefaultRouter");
			serializer.text(defaultRouter);
			serializer.endTag("", "DefaultRouter");
			serializer.startTag("", "DNSServer1");
			serializer.text(dnsServer1);
			serializer.endTag("", "DNSServer1");
			serializer.startTag("", "DNSServer2");
			serializer.text(dnsServer2);
			serializer.endTag("", "DNSServer2");
			serializer.startTag("", "DHCPEnabled");

			serializer.text(dhcpEnabled);
			serializer.endTag("", "DHCPEnabled");

			serializer.endTag("", "NetworkConfiguration");
			serializer.endTag("", "ExampleIPPhone");
			serializer.endDocument();
			result = writer.toString();
		} catch (Exception e) {
			LogUtil.logError("WebAPI", simpleName, "getNetworkInfoResponseXML", "cannot create XML document for SafeEvent :" + e.toString());
		}

		return result;
	}

	/**
	 * Writes only the addresses, timestamp and line number under rootTag, with no call or line
	 * state.
	 */
	public String registerEventXml() {
		String result = "";

		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", rootTag);
			serializer.startTag("", "PhoneIP"); // 1
			serializer.text(phoneIp);
			serializer.endTag("", "PhoneIP");
			serializer.startTag("", "CellularIP"); // 2
			serializer.text(cellularIp);
			serializer.endTag("", "CellularIP");
			serializer.startTag("", "MACAddress"); // 3
			serializer.text(macAddress);
			serializer.endTag("", "MACAddress");
			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");
			serializer.startTag("", "LineNumber");
			serializer.text(lineNumber);
			serializer.endTag("", "LineNumber");
			serializer.endTag("", rootTag);
			serializer.endDocument();
			result = writer.toString();
		} catch (Exception e) {
			LogUtil.logError("WebAPI", simpleName, "getRegisterEventXML", "cannot create XML document for RegisterEvent :" + e.toString());
		}

		return result;
	}

	/**
	 * Writes the addresses, BSSID, alert type, the four alarm values, timestamp, line number and
	 * position under rootTag. latitude, longitude and alertType come from setters that store their
	 * argument as given instead of skipping null.
	 */
	public String alarmEventXml() {
		String result = "";

		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", rootTag);
			serializer.startTag("", "PhoneIP");
			serializer.text(phoneIp);
			serializer.endTag("", "PhoneIP");
			serializer.startTag("", "CellularIP");
			serializer.text(cellularIp);
			serializer.endTag("", "CellularIP");
			serializer.startTag("", "MACAddress");
			serializer.text(macAddress);
			serializer.endTag("", "MACAddress");
			serializer.startTag("", "BSSID");
			serializer.text(bssid);
			serializer.endTag("", "BSSID");
			serializer.startTag("", "AlertType");
			serializer.text(alertType);
			serializer.endTag("", "AlertType");
			serializer.startTag("", "StillAlarm");
			serializer.text(stillAlarm);
			serializer.endTag("", "StillAlarm");
			serializer.startTag("", "TiltAlarm");
			serializer.text(tiltAlarm);
			serializer.endTag("", "TiltAlarm");
			serializer.startTag("", "RunningAlarm");
			serializer.text(runningAlarm);
			serializer.endTag("", "RunningAlarm");
			serializer.startTag("", "DuressAlarm");
			serializer.text(duressAlarm);
			serializer.endTag("", "DuressAlarm");
			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");
			serializer.startTag("", "LineNumber");
			serializer.text(lineNumber);
			serializer.endTag("", "LineNumber");
			serializer.startTag("", "Latitude");
			serializer.text(latitude);
			serializer.endTag("", "Latitude");
			serializer.startTag("", "Longitude");
			serializer.text(longitude);
			serializer.endTag("", "Longitude");
			serializer.endTag("", rootTag);
			serializer.endDocument();
			result = writer.toString();
		} catch (Exception e) {
			LogUtil.logError("WebAPI", simpleName, "getSafeEventXML", "cannot create XML document for SafeEvent :" + e.toString());
		}

		return result;
	}

	/**
	 * Describes one call's change using only fields. What goes inside CallInfo depends on
	 * callState: Disconnected, in any letter case, adds only CallDuration after CallType; any
	 * other state adds the state, appearance index, both parties and the reference, and leaves the
	 * duration out.
	 */
	public String stateChangeEventXml() {
		String result = "";

		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", rootTag);
			// XmlSerializer accepts attributes only directly after startTag and before any child
			// or text, so these two calls cannot move below the PhoneIP element.
			serializer.attribute("", "CallReference", callReference);
			serializer.attribute("", "CallState", callState);
			serializer.startTag("", "PhoneIP");
			serializer.text(phoneIp);
			serializer.endTag("", "PhoneIP");
			serializer.startTag("", "CellularIP");
			serializer.text(cellularIp);
			serializer.endTag("", "CellularIP");
			serializer.startTag("", "MACAddress");
			serializer.text(macAddress);
			serializer.endTag("", "MACAddress");
			serializer.startTag("", "LineNumber");
			serializer.text(lineNumber);
			serializer.endTag("", "LineNumber");
			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");
			// LineKeyNum reuses lineNumber, the same value already written as LineNumber above.
			serializer.startTag("", "CallLineInfo");
			serializer.startTag("", "LineKeyNum");
			serializer.text(lineNumber);
			serializer.endTag("", "LineKeyNum");
			serializer.startTag("", "LineDirNum");
			serializer.text(lineDirNum);
			serializer.endTag("", "LineDirNum");
			serializer.startTag("", "LineState");
			serializer.text(lineState);
			serializer.endTag("", "LineState");
			serializer.startTag("", "CallInfo");
			serializer.startTag("", "CallType");
			serializer.text(callType);
			serializer.endTag("", "CallType");
			// Calling equalsIgnoreCase on the literal keeps the test from throwing for any
			// callState. For example, DISCONNECTED takes this branch and Connected takes the else.
			if ("Disconnected".equalsIgnoreCase(callState)) {
				serializer.startTag("", "CallDuration");
				serializer.text(callDuration);
				serializer.endTag("", "CallDuration");
			} else {
				serializer.startTag("", "CallState");
				serializer.text(callState);
				serializer.endTag("", "CallState");
				// UIAppearanceIndex is filled from callReference, so it and the CallReference
				// element below carry the same value.
				serializer.startTag("", "UIAppearanceIndex");
				serializer.text(callReference);
				serializer.endTag("", "UIAppearanceIndex");
				serializer.startTag("", "CalledPartyName");
				serializer.text(calledPartyName);
				serializer.endTag("", "CalledPartyName");
				serializer.startTag("", "CalledPartyDirNum");
				serializer.text(calledPartyNumber);
				serializer.endTag("", "CalledPartyDirNum");
				serializer.startTag("", "CallingPartyName");
				serializer.text(callingPartyName);
				serializer.endTag("", "CallingPartyName");
				serializer.startTag("", "CallingPartyDirNum");
				serializer.text(callingPartyNumber);
				serializer.endTag("", "CallingPartyDirNum");
				serializer.startTag("", "CallReference");
				serializer.text(callReference);
				serializer.endTag("", "CallReference");
			}
			serializer.endTag("", "CallInfo");
			serializer.endTag("", "CallLineInfo");
			serializer.endTag("", rootTag);
			serializer.endDocument();
			result = writer.toString();
		} catch (Exception e) {
			LogUtil.logError("WebAPI", simpleName, "getStateChangeEventXML", "cannot create XML document for StateChangeEvent :" + e.toString());
		}

		return result;
	}

	/**
	 * A null name is ignored, keeping the previous or empty root name used by the rootTag-based
	 * documents.
	 */
	public void setRootTag(String input) {
		if (input != null)
			this.rootTag = input;
	}

	/**
	 * Stores the argument as given, null included, unlike the null-checking setters; setExtraTag,
	 * setLongitude and setAlertType do the same.
	 */
	public void setLatitude(String input) {
		latitude = input;
	}

	public void setLineDirNum(String input) {
		if (input != null)
			this.lineDirNum = input;
	}

	/**
	 * This value is written as LineNumber, and also as LineKeyNum in safeEventXml and
	 * stateChangeEventXml.
	 */
	public void setLineNumber(String input) {
		if (input != null)
			this.lineNumber = input;
	}

	public void setLineState(String input) {
		if (input != null)
			this.lineState = input;
	}

	/**
	 * Names the empty element safeEventXml writes between CallLineInfo and TimeStamp.
	 */
	public void setExtraTag(String input) {
		extraTag = input;
	}

	public void setLongitude(String input) {
		longitude = input;
	}

	public void setMacAddress(String input) {
		if (input != null)
			this.macAddress = input;
	}

	public void setModelNumber(String input) {
		if (input != null)
			this.modelNumber = input;
	}

	public void setPhoneDn(String input) {
		if (input != null)
			this.phoneDn = input;
	}

	public void setProvServer(String input) {
		if (input != null)
			provServer = input;
	}

	/**
	 * Used as the CallReference attribute in stateChangeEventXml and, for states other than
	 * Disconnected, as both the UIAppearanceIndex and CallReference elements.
	 */
	public void setCallReference(String input) {
		if (input != null)
			this.callReference = input;
	}

	public void setRunningAlarm(String input) {
		if (input != null)
			this.runningAlarm = input;
	}

	public void setStillAlarm(String input) {
		if (input != null)
			this.stillAlarm = input;
	}

	public void setSubnetMask(String input) {
		if (input != null)
			subnetMask = input;
	}

	public void setTiltAlarm(String input) {
		if (input != null)
			this.tiltAlarm = input;
	}

	/**
	 * The timestamp text is written exactly as given, with no formatting applied by this class.
	 */
	public void setTimeStamp(String input) {
		if (input != null)
			this.timeStamp = input;
	}

	/**
	 * Written as PhoneIP in the event documents and as IPAddress in networkInfoResponseXml.
	 */
	public void setPhoneIp(String input) {
		if (input != null)
			this.phoneIp = input;
	}

	public void setAlertType(String input) {
		alertType = input;
	}

	public void setAppLoadId(String input) {
		if (input != null)
			this.appLoadId = input;
	}

	public void setBootRom(String input) {
		if (input != null)
			this.bootRom = input;
	}

	public void setBssid(String input) {
		if (input != null)
			this.bssid = input;
	}

	public void setCallDuration(String input) {
		if (input != null)
			this.callDuration = input;
	}

	/**
	 * callState becomes a root attribute in stateChangeEventXml and also chooses which CallInfo
	 * elements that method writes.
	 */
	public void setCallState(String input) {
		if (input != null)
			this.callState = input;
	}

	public void setCallType(String input) {
		if (input != null)
			this.callType = input;
	}

	public void setCalledPartyName(String input) {
		if (input != null)
			this.calledPartyName = input;
	}

	public void setCalledPartyNumber(String input) {
		if (input != null)
			this.calledPartyNumber = input;
	}

	public void setCallingPartyName(String input) {
		if (input != null)
			this.callingPartyName = input;
	}

	public void setCallingPartyNumber(String input) {
		if (input != null)
			this.callingPartyNumber = input;
	}

	public void setCellularIp(String input) {
		if (input != null)
			this.cellularIp = input;
	}

	public void setDefaultRouter(String input) {
		if (input != null)
			defaultRouter = input;
	}

	public void setDhcpEnabled(String input) {
		if (input != null)
			dhcpEnabled = input;
	}

	public void setDhcpServer(String input) {
		if (input != null)
			this.dhcpServer = input;
	}

	public void setDnsServer1(String input) {
		if (input != null)
			dnsServer1 = input;
	}

	public void setDnsServer2(String input) {
		if (input != null)
			dnsServer2 = input;
	}

	public void setDuressAlarm(String input) {
		if (input != null)
			this.duressAlarm = input;
	}
}
