package recycle;

import java.util.ArrayList;

/**
 * One group of a circular, doubly linked LRU list: the group's key and the values stored under it
 * (created on first add). A new node links to itself until it is put into a list.
 */
public final class LruNode {
    public final Object key;
    public ArrayList values;
    public LruNode next;
    public LruNode prev;

    public LruNode(Object key) {
        this.prev = this;
        this.next = this;
        this.key = key;
    }
}
