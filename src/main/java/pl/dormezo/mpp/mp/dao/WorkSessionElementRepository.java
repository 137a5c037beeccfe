/*
 * Generic CRUD, paging and Specification-based criteria queries over work-session element rows,
 * with no query methods of its own.
 */
package pl.dormezo.mpp.mp.dao;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;

@Repository
public interface WorkSessionElementRepository extends JpaRepository<WorkSessionElementJPA, Integer>, JpaSpecificationExecutor<WorkSessionElementJPA> {


}
