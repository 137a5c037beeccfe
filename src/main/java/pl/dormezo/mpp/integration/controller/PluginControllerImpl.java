/*
 * Handles a push upload in two stages. Each operation's details are first validated one by one
 * through a DataBinder and a PushDetailsValidator. Operations without field errors are passed as
 * one batch to the push service, which adds them to the work session. Operations with field errors
 * never reach the push service and become ERROR responses instead. Both sets of responses are
 * merged into one list sorted by operation id.
 */
package pl.dormezo.mpp.integration.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.objects.result.ResultStatus;
import pl.dormezo.mpp.integration.model.plugin.HyperonApiPushRequest;
import pl.dormezo.mpp.integration.model.plugin.HyperonApiPushResponse;
import pl.dormezo.mpp.integration.model.plugin.PushDto;
import pl.dormezo.mpp.integration.model.plugin.PushResponseDto;
import pl.dormezo.mpp.integration.service.push.PushService;
import pl.dormezo.mpp.integration.util.MessageUtil;
import pl.dormezo.mpp.integration.validator.plugin.PushDetailsValidator;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
public class PluginControllerImpl implements PluginController {
   private static final Logger log = LoggerFactory.getLogger(PluginControllerImpl.class);

   private MessageUtil messageUtil;
   private DomainProfileService profileService;
   private PushService pushService;

   /**
    * All three collaborators arrive through the constructor and are only read afterwards;
    * profileService and messageUtil are used only to build the details validator.
    */
   @Autowired
   public PluginControllerImpl(MessageUtil messageUtil,
                               DomainProfileService profileService,
                               PushService pushService) {
      this.messageUtil = messageUtil;
      this.profileService = profileService;
      this.pushService = pushService;
   }

   @Override
   public HyperonApiPushResponse upload(@Valid @RequestBody HyperonApiPushRequest request) {
      log.debug("api: enter upload,user:{}, request:{}", LoginHelper.getCurrentUserName(), request);
      // Validation runs before any push, so the push service receives only operations whose
      // details produced no field errors.
      ValidationResult validationResult = validate(request.getOperations());
      Collection<PushResponseDto> pushResponses = pushService.addElementsToWorkSession(validationResult
            .getValidOperations());
      // The response carries one entry per operation: a push result for each valid operation and
      // an ERROR entry for each rejected one.
      HyperonApiPushResponse response = new HyperonApiPushResponse(
            getAllResponses(validationResult.getValidationErrors(), pushResponses)
      );
      log.debug("api: enter upload,user:{}, response:{}", LoginHelper.getCurrentUserName(), response);
      return response;
   }

   // validates the details payload of each operation manually, invalid operations are reported as errors
   private ValidationResult validate(Collection<PushDto> requestOperations) {
      Collection<PushResponseDto> validationErrors = new ArrayList<>();
      Collection<PushDto> validOperations = new ArrayList<>();
      // One validator instance is reused for every operation in the loop.
      Validator detailsValidator = new PushDetailsValidator(profileService, messageUtil);

      for (PushDto requestOperation : requestOperations) {
         // A fresh binder per operation keeps each operation's errors separate. It wraps only the
         // details object, so field errors refer to fields of the details, while the id in the
         // error entry comes from the operation itself.
         DataBinder binder = new DataBinder(requestOperation.getDetails());
         binder.setValidator(detailsValidator);
         binder.validate();

         // A single field error is enough to exclude the whole operation from the push.
         if (binder.getBindingResult().hasErrors()) {
            validationErrors.add(new PushResponseDto(requestOperation.getId(), ResultStatus.ERROR,
                  getBindingErrorsAsString(binder.getBindingResult().getFieldErrors())));
         } else {
            validOperations.add(requestOperation);
         }
      }

      // An empty request yields two empty collections, so the push service is called with nothing.
      return new ValidationResult(validOperations, validationErrors);
   }

   /**
    * Pairs the operations that passed validation with the ERROR responses for those that did not;
    * both collections are the lists built in validate.
    */
   private final class ValidationResult {
      Collection<PushDto> validOperations;
      Collection<PushResponseDto> validationErrors;

      public ValidationResult(Collection<PushDto> validOperations, Collection<PushResponseDto> validationErrors) {
         this.validOperations = validOperations;
         this.validationErrors = validationErrors;
      }

      public Collection<PushDto> getValidOperations() {
         return validOperations;
      }

      public Collection<PushResponseDto> getValidationErrors() {
         return validationErrors;
      }
   }

   /**
    * Joins the error codes, not messages, with commas and no trailing separator. For example,
    * codes NotNull and Size give "NotNull,Size", and no errors give an empty string.
    */
   private String getBindingErrorsAsString(Collection<FieldError> errors) {
      StringBuilder sb = new StringBuilder();
      Iterator<FieldError> iterator = errors.iterator();

      while(iterator.hasNext()) {
         FieldError error = iterator.next();
         sb.append(error.getCode());
         if (iterator.hasNext()) {
            sb.append(",");
         }
      }

      return sb.toString();
   }

   private Collection<PushResponseDto> getAllResponses(Collection<PushResponseDto> validationErrors,
                                                       Collection<PushResponseDto> validPushResponses) {
      // Presized to hold both inputs so the two addAll calls do not grow the list.
      List<PushResponseDto> allResponses = new ArrayList<>(validationErrors.size() + validPushResponses.size());
      allResponses.addAll(validPushResponses);
      allResponses.addAll(validationErrors);
      // List.sort is stable, so entries sharing an id keep push results ahead of errors. For
      // example, push results with ids 2 and 5 and an error with id 3 come out as 2, 3, 5.
      allResponses.sort(Comparator.comparingInt(PushResponseDto::getId));

      return allResponses;
   }
}
