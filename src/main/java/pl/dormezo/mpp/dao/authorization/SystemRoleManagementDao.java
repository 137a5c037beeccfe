/*
 * Role repository; findAll is redeclared to return a List instead of an Iterable, and findByCode
 * gives null when no role matches.
 */
package pl.dormezo.mpp.dao.authorization;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.SystemRoleJPA;

public interface SystemRoleManagementDao extends CrudRepository<SystemRoleJPA, Integer> {

    @Override
    List<SystemRoleJPA> findAll();

    SystemRoleJPA findByCode(String code);
}
