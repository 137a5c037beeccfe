/*
 * Superpack step that deletes parameters by their codes under the current profile. The shared
 * delete flow lives in AbstractDeleteStepExecutor, which calls back into this class for the node
 * type, error settings, step name and delete flag. importToDBAction hands the de-duplicated codes
 * to the parameter import facade. It then logs how many removals succeeded against how many codes
 * the file listed.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;

import javax.xml.bind.JAXBException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.ParameterRemovalResult;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class DeleteParametersStepExecutor extends AbstractDeleteStepExecutor<MppPack.DeleteParams> {

   private static final Logger log = LoggerFactory.getLogger(DeleteParametersStepExecutor.class);

   public static final String STEP_NAME = "deleteParams";

   public DeleteParametersStepExecutor(ServiceProvider serviceProvider,
                                       ProgressListener progressListener,
                                       IntegerProgressListener detailProgressListener,
                                       String currentProfileCode) {
      super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
   }

   @Override
   protected void importToDBAction(String filename, List<String> codes, boolean deleteElementsOnList, ProgressListener progressListener) {
      // Unlike the function step, the current profile code goes with the request. A LinkedHashSet
      // removes duplicate codes while keeping their order.
      Collection<ParameterRemovalResult> parameterRemovalResults = serviceProvider.getParameterImportFacade().deleteParameters(new LinkedHashSet<>(codes), deleteElementsOnList, progressListener, getCurrentProfileCode());
      // The first number counts only removals with status OK. The second is the raw list size,
      // duplicates included.
      log.debug(Messages.message("superpack.deleteParam.result", countRemovals(parameterRemovalResults), codes.size(), filename));
   }

   /**
    * Counts results whose status is exactly OK. Every other result is logged at debug level with
    * its code and message and is left out of the count; for example, statuses OK, ERROR, OK give
    * 2, and an empty collection gives 0.
    */
   private int countRemovals(Collection<ParameterRemovalResult> parameterRemovalResults) {
      int counter = 0;
      for (ParameterRemovalResult removalResult : parameterRemovalResults) {
         if (GeneralImportStatus.OK == removalResult.getStatus()) {
            counter++;
         } else {
            log.debug("couldn't remove:{}, error message:{}", removalResult.getParameterCode(), removalResult.getMessage());
         }
      }

      return counter;
   }

   @Override
   protected ErrorType getOnSystemError() {
      return nodeObject.getOnSystemError();
   }

   @Override
   protected ErrorType getOnBusinessError() {
      return nodeObject.getOnBusinessError();
   }

   @Override
   protected String getStepName() {
      return STEP_NAME;
   }

   @Override
   protected void nodeToObject(Node node) throws JAXBException {
      nodeToObject(node, MppPack.DeleteParams.class);
   }

   @Override
   protected boolean isDeleteOnListActive() {
      // Negated: leftSelected true gives false, leftSelected false gives true.
      return !nodeObject.isLeftSelected();
   }
}
