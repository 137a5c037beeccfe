/*
 * Exposes remote work sessions over REST. create asks RemoteWorkSessionService for a new session
 * with the given lifetime and returns only its id. getSessionDetails looks a session up by id and
 * wraps the service's answer in an HTTP response. The class holds no state beyond the injected
 * service.
 */
package pl.dormezo.mpp.integration.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.session.HyperonApiWorkSessionResponse;
import pl.dormezo.mpp.integration.service.session.RemoteWorkSessionService;

@RestController
public class RemoteWorkSessionControllerImpl implements RemoteWorkSessionController {
   private static final Logger log = LoggerFactory.getLogger(RemoteWorkSessionControllerImpl.class);

   private final RemoteWorkSessionService remoteWorkSessionService;

   @Autowired
   public RemoteWorkSessionControllerImpl(RemoteWorkSessionService remoteWorkSessionService) {
      this.remoteWorkSessionService = remoteWorkSessionService;
   }

   @Override
   public int create(@PathVariable Integer ttlSeconds) {
      log.debug("API call: create, currentUser={}", LoginHelper.getCurrentUserName());
      // ttlSeconds is handed to the service unchanged, and only the created session's id reaches
      // the caller.
      return remoteWorkSessionService.createSession(ttlSeconds).getId();
   }

   @Override
   public ResponseEntity<?> getSessionDetails(@PathVariable int sid) {
      log.debug("API call: getSessionDetails, currentUser={}, session id={}",
            LoginHelper.getCurrentUserName(), sid);

      HyperonApiWorkSessionResponse response = remoteWorkSessionService.getSessionDetails(sid);
      // A null from the service is treated as an unknown id.
      if (response != null) {
         log.debug("API call: getSessionDetails, returned session={}", response);
         return ResponseEntity.ok(response);
      } else {
         log.debug("API call: getSessionDetails, session with id={} not exist", sid);
         // An unknown id answers 400 with a plain-text body rather than 404, so the method returns
         // ResponseEntity<?> instead of the response type.
         return ResponseEntity.badRequest().body("Session with id=" + sid + " not exist");
      }
   }
}
