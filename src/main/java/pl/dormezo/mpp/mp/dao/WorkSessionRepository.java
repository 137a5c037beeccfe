/*
 * Generic CRUD, paging and Specification-based queries over work sessions, with no custom methods.
 */
package pl.dormezo.mpp.mp.dao;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;

@Repository
public interface WorkSessionRepository extends JpaRepository<WorkSessionJPA, Integer>, JpaSpecificationExecutor<WorkSessionJPA> {
}
