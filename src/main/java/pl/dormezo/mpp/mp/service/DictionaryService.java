/*
 * Declares lookups for dictionary codes, a dictionary's contents by name, and the names of
 * parameters that reference a given dictionary.
 */
package pl.dormezo.mpp.mp.service;

import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.dictionary.Dictionary;

public interface DictionaryService {
    List<String> findAllDictionariesCodes();

    Set<Dictionary> findAllDictionaries();

    Dictionary findDictionary(String dictionaryName);

    List<String> findParametersWhichUsesDictionary(String dictionaryName);

}
