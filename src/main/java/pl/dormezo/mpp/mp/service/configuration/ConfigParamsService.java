/*
 * Reads and saves configuration parameters as DTOs, looked up singly by area and code or all
 * together, and reports the Gravatar display flag.
 */
package pl.dormezo.mpp.mp.service.configuration;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

public interface ConfigParamsService {
    ConfigParamsDto findByAreaAndParamCode(ConfigArea area, String paramCode);

    List<ConfigParamsDto> getAll();

    boolean isGravatarDisplayingActive();

    void saveAll(List<ConfigParamsDto> newListAll, String modifierUserName);
}
