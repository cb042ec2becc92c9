/*
 * Holds two string-keyed maps that start empty, one for IndexedDocumentData and one for string
 * labels.
 */
package de.fentaro.unitedkiosk.commonlogic.session;

import de.fentaro.unitedkiosk.commonlogic.entity.IndexedDocumentData;

import java.util.HashMap;
import java.util.Map;

public class IndexedDocumentCache {

    private Map<String, IndexedDocumentData> documentData = new HashMap<>();
    private Map<String, String> documentLabels = new HashMap<>();

}
