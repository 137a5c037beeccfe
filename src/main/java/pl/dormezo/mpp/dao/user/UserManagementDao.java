/*
 * Spring Data JPA repository for system users: derived finders plus JPQL queries for case-folded
 * lookups, logins by status, and a bulk timestamp update.
 */
package pl.dormezo.mpp.dao.user;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.domain.UserStatus;

public interface UserManagementDao extends JpaRepository<SystemUserJPA, Integer> {

    @Override
    List<SystemUserJPA> findAll();

    SystemUserJPA findByLogin(String name);

    /**
     * Only the stored login is lowercased, so callers must pass a lowercase argument to get a
     * case-insensitive match.
     */
    @Query("select su from SystemUserJPA su where LOWER(su.login) = :login")
    Optional<SystemUserJPA> findByLoginWithIgnoreCase(@Param("login") String login);

    @Query("select su from SystemUserJPA su where LOWER(su.email) = :email")
    SystemUserJPA findByEmail(@Param("email") String email);

    @Query("select login from SystemUserJPA where status = :status ")
    List<String> getLogins(@Param("status") UserStatus status);

    @Modifying
    @Query("update SystemUserJPA us set lastUpdate = CURRENT_TIMESTAMP where exists (select ro from us.roles ro where ro.id in (:roles))")
    void updateLastUpdateViaRoles(@Param("roles") List<Integer> roles);

}
