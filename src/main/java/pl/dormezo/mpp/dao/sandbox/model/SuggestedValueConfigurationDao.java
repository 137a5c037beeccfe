package pl.dormezo.mpp.dao.sandbox.model;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.mp.context.definition.SuggestedValueConfiguration;

/**
 * Suggested value configuration dao
 */
public interface SuggestedValueConfigurationDao extends CrudRepository<SuggestedValueConfiguration, Integer> {

}
