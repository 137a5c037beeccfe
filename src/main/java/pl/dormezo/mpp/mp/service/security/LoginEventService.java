/*
 * Reads a user's login events by user id and records the outcome of a login for a SystemUser.
 */
package pl.dormezo.mpp.mp.service.security;

import java.util.List;

import pl.dormezo.mpp.domain.LoginEvent;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

/**
 * Login history of the users.
 */
public interface LoginEventService {

    List<LoginEvent> getLoginEvents(Integer userId);

    void saveLoginEvent(SystemUser user, LoginEvent.Type result);
}
