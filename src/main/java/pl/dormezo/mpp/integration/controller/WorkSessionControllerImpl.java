/*
 * Creates backend work sessions and publishes or rejects them through WorkSessionService for the
 * current user's profile. Publish and reject follow the same order. They run the parameter watcher
 * synchronously, look the session up by sid and fail with OblevikRuntimeException if it is absent.
 * They then call the service with the found session's id, the optional message text and the
 * profile code. Each endpoint logs its entry and, in a finally block, its completion. The try
 * blocks add only that logging.
 */
package pl.dormezo.mpp.integration.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.objects.MpServiceResult;
import pl.dormezo.mpp.integration.model.objects.SessionMessage;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.watcher.ParamWatcher;

@RestController
public class WorkSessionControllerImpl implements WorkSessionController {
   private static final Logger log = LoggerFactory.getLogger(WorkSessionControllerImpl.class);

   private final WorkSessionService workSessionService;
   private final ParamWatcher paramWatcher;

   @Autowired
   public WorkSessionControllerImpl(WorkSessionService workSessionService, ParamWatcher paramWatcher) {
      this.workSessionService = workSessionService;
      this.paramWatcher = paramWatcher;
   }

   @Deprecated
   @Override
   public int createWorkSession(@RequestBody Integer ttlSeconds) {
      log.debug("API call: createWorkSession, currentUser={}", LoginHelper.getCurrentUserName());
      try {
         // The boxed ttlSeconds from the request body is passed on as is, with no null or range
         // check here.
         WorkSession session = workSessionService.createBackendSession(ttlSeconds);
         return session.getId();
      } finally {
         log.debug("API call: done createWorkSession");
      }
   }

   @Override
   public MpServiceResult publishWorkSession(@PathVariable int sid, @RequestBody(required = false) SessionMessage msg) {
      log.debug("API call: publishWorkSession, currentUser={}", LoginHelper.getCurrentUserName());
      // The watcher runs before the session is looked up, so it also runs for an unknown sid.
      forceParamWatcher();
      try {
         WorkSession workSession = workSessionService.get(sid);
         // A missing session surfaces as OblevikRuntimeException, not as a result object.
         if (workSession == null) {
            throw new OblevikRuntimeException("no active workSession found for sid: " + sid);
         }

         // The body is optional. Without it, the message passed on is null.
         workSessionService.publishWorkSessionTx(workSession.getId(), msg != null ? msg.getMessage() : null, null, LoginHelper.getCurrentProfileCode());
         // Success is always reported as status 1 with fixed text. Any failure leaves by exception
         // instead.
         return new MpServiceResult(1, "workSession published");
      } finally {
         log.debug("API call: done publishWorkSession");
      }
   }

   @Override
   public MpServiceResult rejectWorkSession(@PathVariable int sid, @RequestBody(required = false) SessionMessage msg) {
      log.debug("API call: rejectWorkSession, currentUser={}", LoginHelper.getCurrentUserName());
      // This runs outside the try, so if the watcher throws, the closing "done" debug line is not
      // logged. publishWorkSession behaves the same way.
      forceParamWatcher();
      try {
         WorkSession workSession = workSessionService.get(sid);
         if (workSession == null) {
            // This follows the same lookup rule as publishWorkSession. An unknown sid is an
            // exception, and the watcher has already run by then.
            throw new OblevikRuntimeException("no active workSession found for sid: " + sid);
         }

         // Unlike publishWorkSessionTx, the reject call takes only the session id, the optional
         // message and the profile code.
         workSessionService.rejectWorkSession(workSession.getId(), msg != null ? msg.getMessage() : null, LoginHelper.getCurrentProfileCode());
         return new MpServiceResult(1, "workSession rejected");
      } finally {
         log.debug("API call: done rejectWorkSession");
      }
   }

   /**
    * Runs paramWatcher.watch() on the request thread and logs how long it took.
    */
   private void forceParamWatcher() {
      log.debug("forcing param watcher...");
      long t = System.currentTimeMillis();
      // Any exception from watch() propagates to the calling endpoint before the session lookup.
      paramWatcher.watch();
      log.debug("param watcher sync finished, time={}", System.currentTimeMillis() - t);
   }
}
