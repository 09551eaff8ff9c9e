/*
 * Raw LinkedHashMap subtype, so iteration follows key insertion order.
 */
package app.captions;

import java.util.LinkedHashMap;

public final class OrderedMap extends LinkedHashMap
{
    public OrderedMap() {
        super();
    }
}
