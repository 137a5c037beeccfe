/*
 * Spring Data repository for ConfigParams; the derived area-and-code lookup returns null when no
 * row matches.
 */
package pl.dormezo.mpp.dao;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.ConfigParams;

public interface ConfigParamsDao extends CrudRepository<ConfigParams, Integer> {

    ConfigParams findByAreaAndParamCode(String area, String paramCode);
}
