package webapi;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders alerts by ascending priority, then by newest time first.
 */
public class PriorityComparator implements Comparator<AlertInfo>, Serializable {
    /**
     * Returns 0 whenever priority and time both match, whatever the other fields, so a sorted set
     * keeps only one such alert.
     */
    @Override
    public int compare(AlertInfo o1, AlertInfo o2) {

        if (o1.getPriority() < o2.getPriority()) {
            return -1;
        } else if (o1.getPriority() > o2.getPriority()) {
            return 1;
        } else {
            if (o1.getTime() < o2.getTime()) {
                return 1;
            } else if (o1.getTime() > o2.getTime()) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
