/*
 * Spring Data repository for parameter filters, with a lookup by name and a query that returns
 * global filters plus those owned by a given login.
 */
package pl.dormezo.mpp.dao.mp;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.mp.ParameterFilter;

public interface ParameterFilterDao extends CrudRepository<ParameterFilter, Integer> {

	List<ParameterFilter> findByName(String name);

	/**
	 * The owner is inner-joined, so a filter with no owner is left out even when global; results
	 * are ordered by id for a stable listing.
	 */
	@Query("select f from ParameterFilter f join f.owner as us where (f.global=true or us.login=?1) order by f.id")
	List<ParameterFilter> findGlobalOrMy(String login);

}
