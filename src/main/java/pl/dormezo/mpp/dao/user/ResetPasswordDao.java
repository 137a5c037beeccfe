/*
 * Spring Data repository for password reset tokens, with finders that Spring derives from the
 * method names.
 */
package pl.dormezo.mpp.dao.user;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.ResetPasswordStatus;
import pl.dormezo.mpp.domain.ResetPasswordToken;

public interface ResetPasswordDao extends CrudRepository<ResetPasswordToken, Integer> {

    @Override
    List<ResetPasswordToken> findAll();

    ResetPasswordToken findByEmail(String email);

    /**
     * Matches on both token and status, and returns null when no token fits.
     */
    ResetPasswordToken findByTokenAndStatus(String token, ResetPasswordStatus status);

    List<ResetPasswordToken> findAllByStatus(ResetPasswordStatus active);
}
