/*
 * A HashMap that also carries a numeric stamp, defaulting to -1, and an optional label.
 */
package app.reservations.core;

import java.util.HashMap;

public class TaggedMap<K, V> extends HashMap<K,V> {
    long stamp = -1;
    String label=null;

    public void setLabel(String label) {
        this.label = label;
    }
    public void setStamp(long stamp) {
        this.stamp = stamp;
    }
}
