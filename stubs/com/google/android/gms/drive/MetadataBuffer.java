/*
 * Copies the list given; not Iterable, unlike Play services.
 */
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' MetadataBuffer: the Metadata a query found. */
public final class MetadataBuffer {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    /** How many files the query found (the real buffer's DataBuffer.getCount). */
    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    /** After release the buffer holds nothing. */
    public void release() {
        items.clear();
    }
}
