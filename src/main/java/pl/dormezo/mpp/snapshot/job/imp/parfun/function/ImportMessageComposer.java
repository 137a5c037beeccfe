/*
 * Accumulates readable import messages for one function's files into a single string returned by
 * toString. Each add method resolves a message key through Messages with the file and any extra
 * parameters, and addMessage appends non-blank text separated by newlines. Blank text is therefore
 * dropped, and no leading separator ever appears. addReadSaveMessage picks brief or verbose text
 * for one file from its reading and saving statuses. The builder is mutable, so an instance
 * belongs to one import; FunctionElementImporter creates one per function, and each
 * FunctionReadingResult exposes its own.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import pl.dormezo.mpp.utils.Messages;

import javax.validation.constraints.NotNull;

import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.mp.service.function.FunctionImplementationFilesUtil;

/**
 * Function import message composer adds messages to {@code messageBuilder} based on File read/save statuses.
 */
public class ImportMessageComposer {

    public static final String MESSAGE_SEPARATOR = "\n";

    /**
     * Computed once when the class loads and shown in invalid-extension messages as the list of
     * accepted extensions.
     */
    private static final String VALID_EXTENSION_LIST = FunctionImplementationFilesUtil.getSupportedExtensionsFormatted();

    private StringBuilder messageBuilder = new StringBuilder();

    @Override
    public String toString() {
        return messageBuilder.toString();
    }

    public void addInvalidExtensionMessage(String extension, Path file) {
        addResourceMessage("parametrization.functions.import.file.skip.invalidExtension", file, extension, VALID_EXTENSION_LIST);
    }

    public void addUnprocessedFileMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.skip.alreadyImported", file);
    }

    public void addNoFileWithCorrectExtensionMessage() {
        addResourceMessage("parametrization.functions.import.file.noCorrectExtension");
    }

    public void addFileReadingErrorMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.reading.exception", file);
    }

    public void addInvalidFunctionAttrCommentMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.invalid", file);
    }

    void addMissingFunctionArgumentsMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.noArguments", file);
    }

    public void addMissingFunctionCategoriesMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.noCategories", file);
    }

    public void addMissingFunctionAttrCommentMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.missing", file);
    }

    public void addReadSaveMessage(@NotNull FunctionReadingResult readingResult, FunctionImportResult savingResult) {
        Path file = readingResult.getSourcePath();
        GeneralImportStatus readingStatus = readingResult.getStatus();
        // Captured before this file adds anything, so the final success line appears only when
        // earlier text exists, such as an invalid-extension note or a failed earlier file; a lone
        // clean file keeps the brief form.
        boolean hasEarlierMessages = messageBuilder.length() > 0;

        if (readingStatus == GeneralImportStatus.OK)
            addMessage(readingResult.getMessage());
        else
            addVerboseReadingMessage(readingResult);

        // A null savingResult means no save was attempted, which the caller does when reading is
        // neither OK nor WARNING.
        GeneralImportStatus savingStatus = (savingResult == null) ? null : savingResult.getImportStatus();
        String savingMessage = (savingResult == null) ? null : savingResult.getMessage();

        // both reading and saving is success - print brief message with no verbose information
        if (readingStatus == GeneralImportStatus.OK && savingStatus == GeneralImportStatus.OK) {
            // Brief path: a blank saving message adds nothing here. In the branch below, a null
            // savingResult with reading OK or WARNING gives the saving.error text. Reading ERROR
            // or SKIP with no save adds no saving line at all.
            addMessage(savingMessage);

        } else if (readingStatus == GeneralImportStatus.OK || readingStatus == GeneralImportStatus.WARNING || savingResult != null) {
            // reading was success, but saving failed - print verbose saving or saving ERROR message
            // reading has WARNING status - saving is performed
            addMessage(getVerboseMessage(savingResult, file));
        }

        // print fully successful message
        if (readingStatus == GeneralImportStatus.OK && savingStatus == GeneralImportStatus.OK && hasEarlierMessages)
            addResourceMessage("parametrization.functions.import.file.success", file);
    }

    /**
     * Add function read message using {@code readingResult}.
     *
     * @param readingResult result of reading function file
     */
    void addVerboseReadingMessage(@NotNull FunctionReadingResult readingResult) {
        addMessage(getVerboseMessage(readingResult));
    }

    /**
     * An explicit non-blank message always wins, and the status text is only a fallback. For
     * example, an ERROR result with a blank message yields reading.error for its file.
     */
    private String getVerboseMessage(@NotNull FunctionReadingResult readingResult) {
        String message = readingResult.getMessage();
        Path file = readingResult.getSourcePath();
        if (!StringUtils.isBlank(message)) {
            return message;
        }
        switch (readingResult.getStatus()) {
            case OK:
                return Messages.message("parametrization.functions.import.file.reading.success", file);
            case WARNING:
                return Messages.message("parametrization.functions.import.file.reading.warning", file);
            case SKIP:
                return Messages.message("parametrization.functions.import.file.reading.skip", file);
            case ERROR:
                return Messages.message("parametrization.functions.import.file.reading.error", file);
            default:
                // Reached only for a status outside the four handled constants.
                throw new IllegalStateException("Unknown GeneralImportStatus: " + readingResult.getStatus());
        }
    }

    private String getVerboseMessage(FunctionImportResult savingResult, @NotNull Path file) {
        if (savingResult == null) {
            // A missing saving result is reported as a saving error.
            return Messages.message("parametrization.functions.import.saving.error", file);
        }
        if (!StringUtils.isBlank(savingResult.getMessage())) {
            return savingResult.getMessage();
        }
        switch (savingResult.getImportStatus()) {
            case OK:
                return Messages.message("parametrization.functions.import.saving.success", file);
            case WARNING:
                return Messages.message("parametrization.functions.import.saving.warning", file);
            case SKIP:
                return Messages.message("parametrization.functions.import.saving.skip", file);
            case ERROR:
                return Messages.message("parametrization.functions.import.saving.error", file);
            default:
                throw new IllegalStateException("Unknown GeneralImportStatus: " + savingResult.getImportStatus());
        }
    }

    /**
     * A null key is ignored rather than looked up.
     */
    private void addResourceMessage(String key, Object... parameters) {
        if (key != null)
            addMessage(Messages.message(key, parameters));
    }

    void addMessage(String message) {
        // Blank messages are skipped, and the separator goes only between two messages, never
        // before the first.
        if (!StringUtils.isBlank(message)) {
            if (messageBuilder.length() > 0)
                messageBuilder.append(MESSAGE_SEPARATOR);
            messageBuilder.append(message);
        }
    }
}
