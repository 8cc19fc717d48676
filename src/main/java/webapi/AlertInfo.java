/*
 * Carries one alert: its message, type, priority, time, volume, two optional labels, and its
 * vibration, ringtone and duration settings. An instance is built from values, left empty, or read
 * back from a Bundle. toBundle writes the same ten keys that readFromBundle reads, so a bundle
 * round trip keeps every field. equals compares only the first seven fields, so two alerts that
 * differ only in vibrate, ringtone or duration count as equal.
 */
package webapi;

import android.os.Bundle;

import java.util.Objects;

public class AlertInfo {
    private String message;
    private int type;
    private int priority;
    private long time;
    private int volume;
    private String timeLabel;
    private String priorityLabel;
    /**
     * Defaults for instances built by the two value constructors; reading a bundle overwrites all
     * three.
     */
    private boolean vibrate = true;
    private String ringtone = null;
    private int duration = 0;

    public AlertInfo(String message, int type, int priority, long time, int volume) {
        this.message = message;
        this.type = type;
        this.priority = priority;
        this.time = time;
        this.volume = volume;
        this.timeLabel = null;
        // Labels start null and can only be set through setLabels; in this class only toBundle and
        // equals read them.
        this.priorityLabel = null;
    }

    public AlertInfo() {
        this.message = null;
        this.type = 0;
        this.priority = 0;
        this.time = 0;
        this.volume = 0;
        this.timeLabel = null;
        this.priorityLabel = null;
    }

    /**
     * Every field comes from the bundle. A missing key gives that type's Bundle default, so an
     * absent "vibrate" yields false, not the true that a value constructor gives.
     */
    public AlertInfo(Bundle bundle) {
        readFromBundle(bundle);
    }

    public int getDuration() {
        return duration;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public String getRingtone() {
        return ringtone;
    }

    public long getTime() {
        return time;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setLabels(String priorityLabel, String timeLabel) {
        this.priorityLabel = priorityLabel;
        this.timeLabel = timeLabel;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    @Override
    public String toString() {
        // Returns only the message, which is null for an instance from the no-argument
        // constructor.
        return message;
    }

    private void readFromBundle(Bundle bundle) {
        this.type = bundle.getInt("type");
        this.priority = bundle.getInt("priority");
        this.time = bundle.getLong("time");
        this.volume = bundle.getInt("volume");
        this.message = bundle.getString("message");
        this.timeLabel = bundle.getString("timeLabel");
        this.priorityLabel = bundle.getString("priorityLabel");
        this.vibrate = bundle.getBoolean("vibrate");
        this.ringtone = bundle.getString("ringtone");
        this.duration = bundle.getInt("duration");
    }

    /**
     * Each key must match the one readFromBundle reads. Renaming a key on only one side loses that
     * field without an error, because reading an absent key gives a default.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", this.type);
        bundle.putInt("priority", this.priority);
        bundle.putLong("time", this.time);
        bundle.putInt("volume", this.volume);
        bundle.putString("message", this.message);
        bundle.putString("timeLabel", this.timeLabel);
        bundle.putString("priorityLabel", this.priorityLabel);
        bundle.putBoolean("vibrate", this.vibrate);
        bundle.putString("ringtone", this.ringtone);
        bundle.putInt("duration", this.duration);
        return bundle;
    }

    @Override
    public boolean equals(Object alertInfo) {
        if (alertInfo == null)
            return false;
        if (this == alertInfo)
            return true;
        // Requires an exact class match, so a subclass instance never equals an AlertInfo.
        if (this.getClass() != alertInfo.getClass()) {
            return false;
        }
        AlertInfo other = (AlertInfo) alertInfo;
        // Strings compare with Objects.equals, so two null messages or labels match each other.
        return (this.type == other.type && this.priority == other.priority && this.time == other.time
                && this.volume == other.volume && Objects.equals(this.message, other.message)
                && Objects.equals(this.timeLabel, other.timeLabel)
                && Objects.equals(this.priorityLabel, other.priorityLabel));
    }
}
