/*
 * CRUD repository for parameter levels, with the JDBC reads of ParameterLevelCustom added.
 */
package pl.dormezo.mpp.mp.dao.parameter.level;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.mp.ParameterLevel;

public interface ParameterLevelRepository extends CrudRepository<ParameterLevel, Integer>, ParameterLevelCustom {
}
