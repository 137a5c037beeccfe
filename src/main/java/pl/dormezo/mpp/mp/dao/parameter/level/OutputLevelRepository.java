/*
 * Spring Data CRUD repository for OutputLevel rows by Integer id; findAllByType returns LevelView
 * projections for one level type.
 */
package pl.dormezo.mpp.mp.dao.parameter.level;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.mp.OutputLevel;

public interface OutputLevelRepository extends CrudRepository<OutputLevel, Integer> {
  List<LevelView> findAllByType(String levelType);
}
