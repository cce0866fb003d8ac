/*
 * Play services' eq is generic; here values are strings.
 */
package com.google.android.gms.drive.query;

/** Stand-in for Google Play services' Drive query Filters: the filters a Query is built of. */
public final class Filters {
    private Filters() {
    }

    public static Filter eq(SearchableField field, String value) {
        return new Filter(field, value);
    }
}
