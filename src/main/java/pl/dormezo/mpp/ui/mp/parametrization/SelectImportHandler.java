/*
 * Receives the outcome of importing a list of codes from a file and either reports the first
 * problem or splits the codes into those found and not found among the selectable's listing. In
 * the second case it opens a FromFileSelectorWindow with both lists. If setStreamList has not run
 * before handleResult, both lists are the empty ones created in the constructor.
 */
package pl.dormezo.mpp.ui.mp.parametrization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.SelectImportResultHandler;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;

public class SelectImportHandler implements SelectImportResultHandler {
        private List<String> foundList;
        private List<String> notFoundList;
        private final HandlerType handlerType;
        private ParametrizationSelectable selectable;

        public enum HandlerType {
            PARAMETER, FUNCTION
        }

        public SelectImportHandler(ParametrizationSelectable selectable, HandlerType type) {
            this.selectable = selectable;
            this.handlerType = type;
            this.foundList = new ArrayList<>();
            this.notFoundList = new ArrayList<>();
        }

        @Override
        public void handleResult(ImportStatus status) {
            String errorMessage = checkIfSomeProblems(status);
            // A null result means no problem was found. A blank fault text from a file in error is
            // also treated as success.
            if (StringUtils.isBlank(errorMessage)) {
                processData();
                new FromFileSelectorWindow(selectable, foundList, notFoundList).open();
            } else {
                showWrongFileResult(errorMessage);
            }

        }

        /**
         * An interrupted import takes precedence. Otherwise the first file with ERROR status
         * supplies the message, and later errors are not reported.
         */
        private String checkIfSomeProblems(ImportStatus status) {
            if (status.isInterrupted()) {
                return Messages.message("parametrization.common.filters.extract.result.interupted");
            }
            List<ImportStatus.FileImportStatus> importList = status.getFilesStatus();
            for (ImportStatus.FileImportStatus importStatus : importList) {
                if (importStatus.getStatus() == ImportStatus.FileImportStatus.Status.ERROR) {
                    return importStatus.getFaultInfo();
                }
            }
            return null;
        }

        @Override
        public void setStreamList(Collection<String> list) {
            // Both lists start as separate copies of the same codes, and processData then narrows
            // each in place to complementary parts.
            this.foundList = new ArrayList<>(list);
            this.notFoundList = new ArrayList<>(list);
        }

        @Override
        public HandlerType getType() {
            return handlerType;
        }

        private void processData(){
            // find in table
            List<String> tableParFunNames = selectable.getAvailableData()
                    .map(ParametrizationListingDto::getCode).collect(Collectors.toList());

            // Example: input codes [A, B, C] checked against listing codes [A, C] leave found [A,
            // C] and not found [B]. Duplicates in the input stay in whichever list they land in.
            foundList.retainAll(tableParFunNames);
            notFoundList.removeAll(tableParFunNames);
        }

        private void showWrongFileResult(String errorMessage) {
            InfoDialogBox.openInfoSmall(Messages.message("parametrization.common.filters.importError"), errorMessage);
        }
}
