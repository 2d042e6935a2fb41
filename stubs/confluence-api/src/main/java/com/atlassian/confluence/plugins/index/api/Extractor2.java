// Stand-in for Confluence's API: adds text and fields to the search index entry of an object.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {
    /** Text added to the object's full-text body. */
    StringBuilder extractText(Object searchable);

    /** Fields added to the object's index entry. */
    Collection<FieldDescriptor> extractFields(Object searchable);
}
