package bof.complexreport.base.core.util;

import java.util.LinkedHashMap;

/**
 * A Map that keeps its keys in insertion order.
 */
public class ListMap extends LinkedHashMap {

    private static final long serialVersionUID = 1L;

    public ListMap() {
        // Raw map with Object keys and values; putting an existing key again keeps its first
        // position.
        super();
    }
}
