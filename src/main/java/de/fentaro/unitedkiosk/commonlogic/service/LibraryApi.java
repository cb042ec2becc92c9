/*
 * Three library queries: a list typed by the given Class for a scope, additional items per bucket,
 * and a result looked up from one string.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

import de.fentaro.unitedkiosk.commonlogic.entity.AdditionalItems;
import de.fentaro.unitedkiosk.commonlogic.entity.LibraryByEmailResult;

import java.util.List;

public interface LibraryApi {
    <T> List<T> fetchList(Object scope, Class<T> type);
    List<AdditionalItems> getAdditionalItems(String bucket);
    LibraryByEmailResult getLibraryByEmail(String emailOrRef);
}
