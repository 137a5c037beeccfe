/*
 * Spring Data repository for LoginEvent rows; findByUserId returns every event of one user, or an
 * empty list.
 */
package pl.dormezo.mpp.dao.authorization;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.LoginEvent;

public interface LoginEventDao extends CrudRepository<LoginEvent, Integer> {

    List<LoginEvent> findByUserId(Integer userId);
}
