/*
 * Spring Data CRUD repository for InputLevel rows by Integer id; findAllByType returns LevelView
 * projections for one level type.
 */
package pl.dormezo.mpp.mp.dao.parameter.level;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.mp.InputLevel;

public interface InputLevelRepository extends CrudRepository<InputLevel, Integer> {
  List<LevelView> findAllByType(String levelType);
}
