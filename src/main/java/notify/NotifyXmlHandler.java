package notify;

import android.os.Bundle;
import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads the apps to notify from a push body. Each NotifyApp element with a non-empty package
 * attribute is one target; its event attribute and the name/value attributes of its Extra children
 * go into the broadcast. For example:
 * "<WelviroIPPhone><NotifyApp package="com.example.app" event="refresh"><Extra name="id"
 * value="42"/></NotifyApp></WelviroIPPhone>". A body with only URL or Data elements yields no target.
 */
public class NotifyXmlHandler extends DefaultHandler {

    /* Fields */
    private final ArrayList<NotifyTarget> targets = new ArrayList<>();
    private NotifyTarget currentTarget = null;

    public NotifyXmlHandler() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase("NotifyApp")) {
            final String packageName = attributes.getValue("package");
            if (!TextUtils.isEmpty(packageName)) {
                currentTarget = new NotifyTarget(packageName, attributes.getValue("event"));
                targets.add(currentTarget);
            }
        } else if (qName.equalsIgnoreCase("Extra") && currentTarget != null) {
            // An Extra outside a NotifyApp element, or without a name, is ignored.
            final String name = attributes.getValue("name");
            if (!TextUtils.isEmpty(name)) {
                currentTarget.extras.putString(name, attributes.getValue("value"));
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equalsIgnoreCase("NotifyApp")) {
            currentTarget = null;
        }
    }

    public ArrayList<NotifyTarget> getTargets() {
        return targets;
    }

    /**
     * One app to notify: its package, the event text and the extras for its broadcast.
     */
    public static class NotifyTarget {
        private final String packageName;
        private final String event;
        private final Bundle extras = new Bundle();

        NotifyTarget(String packageName, String event) {
            this.packageName = packageName;
            this.event = event;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getEvent() {
            return event;
        }

        public Bundle getExtras() {
            return extras;
        }
    }
} // End of class
