/*
 * Compares with explicit less-than tests rather than subtraction, so large long times cannot
 * overflow. Example: priorities 1 and 2 put 1 first; equal priorities with times 100 and 200 put
 * 200 first.
 */
package webapi;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders alerts by ascending priority, then by newest time first.
 */
public class PriorityComparator implements Comparator<AlertInfo>, Serializable {
    @Override
    public int compare(AlertInfo first, AlertInfo second) {

        if (first.getPriority() < second.getPriority()) {
            return -1;
        } else if (first.getPriority() > second.getPriority()) {
            return 1;
        } else {
            if (first.getTime() < second.getTime()) {
                return 1;
            } else if (first.getTime() > second.getTime()) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
