/*
 * Reads, updates and deletes one user's preference by user id and key with JPQL.
 */
package pl.dormezo.mpp.dao.user;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.SystemUserPreferenceJPA;

public interface SystemUserPreferenceJPADao extends CrudRepository<SystemUserPreferenceJPA, Integer> {

    /**
     * Returns a list because nothing here limits a user and key to one row; it is empty when the
     * key is unset.
     */
    @Query("select p.value from SystemUserPreferenceJPA p where p.user.id=:userId and p.key=:key")
    List<String> findValue(@Param("userId") int userId, @Param("key") String key);

    /**
     * The bulk update bypasses already loaded entities and needs a surrounding transaction. It
     * changes nothing when no row exists, so a new preference must be saved separately.
     */
    @Modifying
    @Query("update SystemUserPreferenceJPA p set p.value=:value where p.user.id=:userId and p.key=:key")
    void updateValue(@Param("userId") int userId, @Param("key") String key, @Param("value") String value);

    @Modifying
    @Query("delete from SystemUserPreferenceJPA p where p.user.id=:userId and p.key=:key")
    void removePreference(@Param("userId") int userId, @Param("key") String key);
}
