/*
 * Decides, per named event, whether the stored notification URL is returned, using a forwarded
 * override, a paused switch and one enable flag per event. Setters fill the flags and URL;
 * selectUrl reads them and returns either the URL or an empty string.
 */
package app.push;

/**
 * Holds per-event enable flags, a paused/forwarded override and the notification URL. selectUrl
 * uses them to decide whether the message goes out for a given event.
 */
public class PushEventState {

    /**
     * Fields
     */

    private boolean paused;
    /**
     * When true, selectUrl returns the URL for every event, so paused and the per-event flags no
     * longer matter.
     */
    private boolean forwarded;

    /**
     * All event flags start false, so selectUrl returns an empty string for every event until the
     * matching setter enables it.
     */
    private boolean stateChange;
    private boolean incoming;
    private boolean registration;
    private boolean unregistration;
    private boolean outgoing;
    private boolean loginOut;
    private boolean safeAlarm;

    private String identity = "";
    /**
     * An empty URL makes an enabled event indistinguishable from a disabled one, because both
     * yield an empty string.
     */
    private String url = "";
    private String tag = "";

    /**
     * Event names.
     */

    private final String stateChangeEvent = "statechange";
    private final String incomingEvent = "incoming";
    private final String registrationEvent = "registration";
    private final String unregistrationEvent = "unregistration";
    private final String outgoingEvent = "outgoing";
    /**
     * A caller must pass exactly "isLoginOut" to reach the loginOut flag.
     */
    private final String loginOutEvent = "isLoginOut";
    private final String safeAlarmEvent = "safealarm";

    public PushEventState() {
    }

    /**
     * Precedence: forwarded returns the URL for any event, even when paused. Otherwise paused
     * suppresses everything. Otherwise the event's own flag decides. An unknown event name yields
     * "". A null event throws NullPointerException from the String switch.
     */
    public String selectUrl(String event) {
        // Stays empty when no case matches, because the switch has no default branch.
        String result = "";

        if (forwarded) {
            result = url;
        } else if (paused) {
            result = "";
        } else {
            // The event-name fields are final and initialised with string literals, so they are
            // constant expressions that Java accepts as case labels. Matching uses String.equals,
            // so "StateChange" does not match "statechange" and yields an empty string.
            switch (event) {
                case stateChangeEvent:
                    result = stateChange ? url : "";
                    break;
                case incomingEvent:
                    result = incoming ? url : "";
                    break;
                case registrationEvent:
                    result = registration ? url : "";
                    break;
                case unregistrationEvent:
                    result = unregistration ? url : "";
                    break;
                case outgoingEvent:
                    result = outgoing ? url : "";
                    break;
                case loginOutEvent:
                    result = loginOut ? url : "";
                    break;
                case safeAlarmEvent:
                    result = safeAlarm ? url : "";
                    break;
            }
        }

        return result;
    }

    public String getIdentity() {
        return identity;
    }

    public String getUrl() {
        return url;
    }

    public boolean getForwarded() {
        return forwarded;
    }

    public boolean getIncoming() {
        return incoming;
    }

    public boolean getLoginOut() {
        return loginOut;
    }

    public boolean getPaused() {
        return paused;
    }

    public boolean getOutgoing() {
        return outgoing;
    }

    public boolean getRegistration() {
        return registration;
    }

    public boolean getSafeAlarm() {
        return safeAlarm;
    }

    public boolean getStateChange() {
        return stateChange;
    }

    public boolean getUnregistration() {
        return unregistration;
    }

    /**
     * Setting this true makes selectUrl ignore setPaused and every per-event setter.
     */
    public void setForwarded(boolean value) {
        forwarded = value;
    }

    public void setIncoming(boolean value) {
        incoming = value;
    }

    public void setLoginOut(boolean value) {
        loginOut = value;
    }

    /**
     * Paused only suppresses events while forwarded is false.
     */
    public void setPaused(boolean value) {
        paused = value;
    }

    public void setTag(String value) {
        tag = value;
    }

    public void setIdentity(String value) {
        identity = value;
    }

    public void setUrl(String value) {
        url = value;
    }

    public void setOutgoing(boolean value) {
        outgoing = value;
    }

    public void setRegistration(boolean value) {
        registration = value;
    }

    public void setSafeAlarm(boolean value) {
        safeAlarm = value;
    }

    public void setStateChange(boolean value) {
        stateChange = value;
    }

    public void setUnregistration(boolean value) {
        unregistration = value;
    }
}
