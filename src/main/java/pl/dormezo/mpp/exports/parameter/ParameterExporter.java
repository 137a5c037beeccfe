package pl.dormezo.mpp.exports.parameter;

import java.io.OutputStream;
import java.util.List;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Klasa wspierająca eksport wartości parametru określenia do pliku.
 *
 */
public interface ParameterExporter {


    /**
     * ExcelParameterToFileProcessor calls init, addConfiguration, addHeader, then
     * addParameterEntries for each chunk passed by readRows, then finish.
     */
    void init(ParameterDto parameter, OutputStream out);

    void finish();

    /**
     * Opcjonalny wypis sekcji z istotnymi dla parametru detalami.
     */
    void addConfiguration();

    void addMark();

    void addHeader();

    void addParameterEntries(List<ParameterEntry> parameterEntries);
}
