/*
 * A null field value never matches.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/** Stand-in for Google Play services' Drive query Filter: a field equal to a value. */
public final class Filter {
    private final SearchableField field;
    private final String value;

    Filter(SearchableField field, String value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(Metadata metadata) {
        return value.equals(field.valueOf(metadata));
    }
}
