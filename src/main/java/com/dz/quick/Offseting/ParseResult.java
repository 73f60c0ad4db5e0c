/*
 * Holds the method and field entries from one parse, replacing a null list with an empty one.
 */
package com.dz.quick.Offseting;

import java.util.ArrayList;
import java.util.List;

public class ParseResult {
    public final List<OffsetEntry> methods;
    public final List<OffsetEntry> fields;

    public ParseResult(List<OffsetEntry> methods, List<OffsetEntry> fields) {
        this.methods = methods == null ? new ArrayList<OffsetEntry>() : methods;
        this.fields = fields == null ? new ArrayList<OffsetEntry>() : fields;
    }
}
