/*
 * Spring Data CRUD repository for persistent actions, keyed by integer ids.
 */
package pl.dormezo.mpp.mp.dao;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.mp.service.actions.PersistentAction;

public interface PersistentActionDao extends CrudRepository<PersistentAction, Integer> {
}
