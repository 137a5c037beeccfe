/*
 * Holds which value provider suggests values for an attribute, along with that provider's string
 * settings. Settings can be set as a whole map, one key at a time, or from a list that is turned
 * into a single CSV line under the values key. The last two ways share a map that is created on
 * first use.
 */
package pl.dormezo.mpp.mp.api.dto.sxtd;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor
@Getter
@Setter
public class SuggestedValueConfigurationDto implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(SuggestedValueConfigurationDto.class);

    private static final long serialVersionUID = -2096812393393520123L;
    private Integer attributeId;
    private String valueProviderName;
    private Map<String, String> valueProviderSettings;

    public SuggestedValueConfigurationDto(Integer attributeId) {
        this.attributeId = attributeId;
    }

    public void setValueProviderSettings(Map<String, String> valueProviderSettings) {
        this.valueProviderSettings = valueProviderSettings;
    }

    /**
     * Creates a HashMap on first use; a map passed to the Map setter is kept as is, so later puts
     * write into that same map.
     */
    public void setValueProviderSettingsProperty(String key, String value) {
        if (null == this.valueProviderSettings) {
            this.valueProviderSettings = new HashMap<>();
        }

        this.valueProviderSettings.put(key, value);
    }

    public void setValueProviderSettings(List<String> enumSuggestedValuesList) {
        if (null == enumSuggestedValuesList) {
            // A null list still creates the map if needed and stores null under values.
            this.setValueProviderSettingsProperty("values", null);
        } else {
            StringWriter stringWriter = new StringWriter();
            CSVWriter csvWriter = new CSVWriter(stringWriter);

            // Each backslash is doubled before writing, so the element b\c goes in as b\\c.
            String[] replacedSuggestedValuesArray = getArrayWithReplacedEscapeCharacters(enumSuggestedValuesList);
            // writeNext quotes every field by default and ends the line, so the list [x, y]
            // becomes "x","y" followed by a newline.
            csvWriter.writeNext(replacedSuggestedValuesArray);

            String valuesSerialized = stringWriter.toString();
            try {
                csvWriter.close();
            } catch (IOException e) {
                // A close failure is only logged; the text captured above is still stored below.
                log.warn(e.getMessage(), e);
            }
            this.setValueProviderSettingsProperty("values", valuesSerialized);
        }
    }

    private String[] getArrayWithReplacedEscapeCharacters(List<String> enumSuggestedValuesList) {
        return enumSuggestedValuesList.stream()
                .map(input -> input.replace("\\", "\\\\"))
                .toArray(String[]::new);
    }

}
