/*
 * Collects attributes from URL and Data elements during a SAX parse, with element names matched
 * ignoring case, and exposes them to PushRequestHandler afterwards. Fields are only overwritten,
 * never reset, so each parse uses a new instance. With several such elements, later ones replace
 * earlier values except where an attribute is empty.
 */
package app.push;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.welviro.slnkwebapi.webapi.WebAPIUtils;

/**
 * Implements the XML data binder.
 */
public class PushXmlHandler extends DefaultHandler {

    /* Fields */
    private boolean vibrate = true;
    private String ringtone = null;
    /* HTTP Request message body parsed fields */
    private int elementType = -1;
    /**
     * Starts empty but becomes null when a matched element lacks the attribute; the request
     * handler rejects the empty value and treats null as critical.
     */
    private String priority = "";
    private int volume = -1;
    private String notifyExternalApp = null;
    private int notifyIndex = -1;
    private int duration = 0;

    public PushXmlHandler() {
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Set on the closing tag, so the last URL or Data element to close decides: 0 for URL, 1
        // for Data.
        if (qName.equalsIgnoreCase("URL")) {
            elementType = 0;
        } else if (qName.equalsIgnoreCase("Data")) {
            elementType = 1;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase("URL") || qName.equalsIgnoreCase("Data")) {
            priority = attributes.getValue("priority");
            final String rawVolume = attributes.getValue("volume");
            if (!TextUtils.isEmpty(rawVolume)) {
                // A non-numeric value throws NumberFormatException, which is not among the
                // exceptions the request handler's parse calls catch.
                volume = Integer.parseInt(rawVolume);
            }

            // This is -1 when the attribute is absent; when it is present but empty,
            // notifyExternalApp keeps its earlier value.
            notifyIndex = attributes.getIndex("notifyExternalApp");
            if (notifyIndex != -1) {
                final String temp = attributes.getValue("notifyExternalApp");
                if (!TextUtils.isEmpty(temp)) {
                    notifyExternalApp = temp;
                }
            }

            if (attributes.getIndex("vibrate") != -1) {
                final String tempParam = attributes.getValue("vibrate");
                if (!TextUtils.isEmpty(tempParam)) {
                    // Any value other than "true", ignoring case, sets false.
                    vibrate = Boolean.parseBoolean(tempParam);
                }
            }

            String temp = attributes.getValue("ringtone");
            if (!TextUtils.isEmpty(temp)) {
                ringtone = temp;
            }

            if (attributes.getIndex("duration") != -1) {
                temp = attributes.getValue("duration");
                if (!TextUtils.isEmpty(temp)) {
                    duration = WebAPIUtils.parseDuration(temp);
                }
            }
        }
    }

    String getNotifyExternalApp() {
        return notifyExternalApp;
    }

    String getPriority() {
        return this.priority;
    }

    int getVolume() {
        return this.volume;
    }

    int getElementType() {
        return this.elementType;
    }

    int getNotifyIndex() {
        return this.notifyIndex;
    }

    boolean getVibrate() {
        return this.vibrate;
    }

    String getRingtone() {
        return this.ringtone;
    }

    public int getDuration() {
        return this.duration;
    }
} // End of class
