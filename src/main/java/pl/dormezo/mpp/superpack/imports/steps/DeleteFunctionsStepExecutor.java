/*
 * Superpack step that deletes functions by their codes. The shared delete flow lives in
 * AbstractDeleteStepExecutor. This class supplies the JAXB type for the step node, its
 * error-handling settings and step name, and the call into the function import facade.
 * importToDBAction receives the code list together with the flag that isDeleteOnListActive derives
 * from the step's leftSelected attribute.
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

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class DeleteFunctionsStepExecutor extends AbstractDeleteStepExecutor<MppPack.DeleteFunctions> {

   private static final Logger log = LoggerFactory.getLogger(DeleteFunctionsStepExecutor.class);

   public static final String STEP_NAME = "deleteFunctions";

   public DeleteFunctionsStepExecutor(ServiceProvider serviceProvider,
                                      ProgressListener progressListener,
                                      IntegerProgressListener detailProgressListener,
                                      String currentProfileCode) {
      super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
   }

   @Override
   protected void importToDBAction(String filename, List<String> codes, boolean deleteElementsOnList, ProgressListener progressListener) {
      // The LinkedHashSet drops duplicate codes and keeps file order, so [A, B, A] is passed as
      // {A, B}. The listener passed in, not the field, receives the facade's progress.
      Collection<FunctionImportResult> deleteResults = serviceProvider.getFunctionImportFacade().deleteFunctions(new LinkedHashSet<>(codes), deleteElementsOnList, progressListener);
      // The second number is the raw list size, duplicates included, so for [A, B, A] it reads 3
      // even though at most two codes were sent.
      log.debug(Messages.message("superpack.deleteFunction.result", deleteResults.size(), codes.size(), filename));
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
      nodeToObject(node, MppPack.DeleteFunctions.class);
   }

   @Override
   protected boolean isDeleteOnListActive() {
      // Negated: leftSelected true gives false, leftSelected false gives true.
      return !nodeObject.isLeftSelected();
   }
}
