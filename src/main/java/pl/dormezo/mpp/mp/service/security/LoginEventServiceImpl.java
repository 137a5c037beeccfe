/*
 * Records and reads login outcomes for users through the login event DAO, each call running in a
 * transaction. Saving builds a new event stamped with the current time, the mapped user and the
 * given result type. Reading returns whatever the DAO finds for the given user id.
 */
package pl.dormezo.mpp.mp.service.security;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.authorization.LoginEventDao;
import pl.dormezo.mpp.domain.LoginEvent;
import pl.dormezo.mpp.mapper.SystemUserFullMapper;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

@Service
public class LoginEventServiceImpl implements LoginEventService {

  private final LoginEventDao dao;

  private final SystemUserFullMapper userMapper;

  @Autowired
  public LoginEventServiceImpl(LoginEventDao dao, SystemUserFullMapper userMapper){
    this.dao = dao;
    this.userMapper = userMapper;
  }

  @Override
  @Transactional
  public List<LoginEvent> getLoginEvents(Integer userId){
    return dao.findByUserId(userId);
  }

  @Override
  @Transactional
  public void saveLoginEvent(SystemUser user, LoginEvent.Type result){
    // The timestamp is taken here at save time rather than supplied by the caller.
    LoginEvent event = new LoginEvent();
    event.setDate(new Date());
    event.setUser(userMapper.toModel(user));
    event.setResult(result);
    dao.save(event);
  }

}
