/*
 * Only TITLE here, unlike Play services' many fields.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/** Stand-in for Google Play services' Drive SearchableField: the metadata a Filter can test. */
public abstract class SearchableField {
    public static final SearchableField TITLE = new SearchableField() {
        @Override
        String valueOf(Metadata metadata) {
            return metadata.getTitle();
        }
    };

    private SearchableField() {
    }

    abstract String valueOf(Metadata metadata);
}
