/*
 * Checks a FunctionDto before import in up to four independent steps: code syntax, tag existence,
 * region existence in the current profile, and the formal argument list, each switched on through
 * Configuration. Every step returns a ValidationMessage; successes are INFO and are dropped, so
 * the returned ValidationResult holds only the failed steps. All enabled steps run in a fixed
 * order without stopping at the first failure. Tags are checked against all active tags, and the
 * region lookup uses the profile code given to the constructor.
 */
package pl.dormezo.mpp.imports.function;

import static pl.dormezo.mpp.utils.Messages.message;
import static java.util.stream.Collectors.joining;
import static pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType.SPECIFIED_CLASS;

import io.oblevik.runtime.engine.core.context.ParamContext;

import java.util.List;
import java.util.Set;

import org.springframework.validation.BindException;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.hyperon.common.utils.collection.CollectionTools;
import pl.dormezo.mpp.exports.CellValuePrefixValidator;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.imports.ValidationResult.ValidationMessage;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.validator.TagsValidator;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.utils.validation.ParFunValidator;
import pl.dormezo.mpp.utils.validation.ValidationException;

/**
 * Function validator used in import
 *
 * @see FunctionImportFacade
 */
public class FunctionValidator {

    /**
     * Class names accepted as the declared type of the ctx argument; validateArguments passes if
     * the ctx type matches either one.
     */
    private static final String CTX_CLASS_NAME = ParamContext.class.getName();

    private static final String CTX_CLASS_NAME_OLD = io.oblevik.runtime.engine.core.context.ParamContext.class.getName();

    private final RegionService regionService;

    private final TagService categoryService;

    /**
     * Profile in which validateRegion looks up the function's region code.
     */
    private final String currentProfileCode;


    public FunctionValidator(RegionService regionService, TagService categoryService, String currentProfileCode) {
        this.regionService = regionService;
        this.categoryService = categoryService;
        this.currentProfileCode = currentProfileCode;
    }


    public ValidationResult validate(FunctionDto function) {
        // Runs every check, the same as the facade's default import.
        return validate(function, new Configuration().withAllValidations());
    }


    /**
     * Order is code, tags, region, arguments; a failing step does not stop the later ones, so one
     * result can carry several errors.
     */
    public ValidationResult validate(FunctionDto function, Configuration configuration) {
        ValidationResult validationResult = new ValidationResult();
        if (configuration.isValidateCode()) {
            addInvalidValidationMessage(validationResult, validateCode(function));
        }
        if (configuration.isValidateCategories()) {
            addInvalidValidationMessage(validationResult, validateCategories(function));
        }
        // A function with no region code skips the region check even when it is enabled.
        if (configuration.isValidateRegion() && function.getRegionCode() != null) {
            addInvalidValidationMessage(validationResult, validateRegion(function));
        }
        if (configuration.isValidateArguments()) {
            addInvalidValidationMessage(validationResult, validateArguments(function));
        }
        return validationResult;
    }


    /**
     * Success messages are INFO, so only failures end up in the result.
     */
    private void addInvalidValidationMessage(ValidationResult result, ValidationMessage message) {
        if (message.getType() != ValidationMessageType.INFO) {
            result.addValidationMessage(message);
        }
    }


    private ValidationMessage validateCode(FunctionDto function) {
        try {
            // checkCode throws ValidationException for a bad code, and its message becomes the
            // error text.
            ParFunValidator.checkCode(function.getCode());
            return ValidationMessage.info(message("function.validation.correct.code"));
        } catch (ValidationException e) {
            return ValidationMessage.error(e.getMessage());
        }
    }


    private ValidationMessage validateRegion(FunctionDto function) {
        String regionCode = function.getRegionCode();
        // The region must exist within the current profile; a missing one yields an error naming
        // both the function code and the region code.
        RegionDto existingRegion = regionService.getByCode(regionCode, currentProfileCode);
        if (existingRegion == null) {
            return ValidationMessage.error(message("parametrization.functions.import.regionNotFound", new Object[]{function.getCode(), regionCode}));
        }
        return ValidationMessage.info(message("function.validation.correct.region"));
    }


    private ValidationMessage validateCategories(FunctionDto function) {
        // The BindException only collects errors from TagsValidator; every tag is checked against
        // the active tags before one combined message is built.
        BindException errors = new BindException(function, "tags");
        TagsValidator tagsValidator = new TagsValidator(categoryService.getAllActiveTags());
        for (TagDto tagDto : function.getCategories()) {
            tagsValidator.validate(tagDto, errors);
        }

        if (errors.hasErrors()) {
            return ValidationMessage.error(message("parametrization.parameters.import.error.paramWithTagsNotExistingInDB",
                    new Object[]{tagsValidator.getMessage(errors)}));
        }

        return ValidationMessage.info(message("function.validation.correct.tags"));
    }


    /**
     * Checks in order: a ctx argument exists, it has the context class type, every name passes the
     * prefix check, and no argument is duplicated; the first failure is returned.
     */
    private ValidationMessage validateArguments(FunctionDto function) {
        List<FunctionFormalArgumentDto> args = function.getImpl().getArguments();
        FunctionFormalArgumentDto ctx = new FunctionFormalArgumentDto(SPECIFIED_CLASS, "ctx");
        // The probe with type SPECIFIED_CLASS and name "ctx" is found through
        // FunctionFormalArgumentDto.equals; a missing match yields the ctx-missing error.
        int ctxIndex = args.indexOf(ctx);

        if (ctxIndex < 0) {
            return ValidationMessage.error(message("parametrization.functions.import.argument.ctx.missing"));
        }

        // The matched element is read back so the type check below inspects the declared argument,
        // not the probe.
        ctx = args.get(ctxIndex);
        // ctx must be SPECIFIED_CLASS and name one of the accepted context classes; anything else
        // gives the wrong-type error.
        if (ctx.getDataType() != SPECIFIED_CLASS
                || !(ctx.getSpecifiedClassCanonicalName().equals(CTX_CLASS_NAME)
                || ctx.getSpecifiedClassCanonicalName().equals(CTX_CLASS_NAME_OLD))) {
            return ValidationMessage.error(message("parametrization.functions.import.argument.ctx.wrongType"));
        }

        // The first argument whose name fails CellValuePrefixValidator ends the check with an
        // error naming that argument.
        for (FunctionFormalArgumentDto arg : args) {
            if (isInvalidArgumentNamePrefix(arg)) {
                return ValidationMessage.error(message("export.cell-value.invalid-prefix", new Object[]{arg.getName()}));
            }
        }

        // Duplicates are judged by the argument's equals method; none means the arguments pass.
        Set<FunctionFormalArgumentDto> duplicates = CollectionTools.findDuplicatedElements(args);
        if (duplicates.isEmpty()) {
            return ValidationMessage.info(message("function.validation.correct.arguments"));
        }

        String listOfDuplicates = getDuplicateNames(duplicates);
        return ValidationMessage.error(message("parametrization.functions.import.argument.duplicates", new Object[]{listOfDuplicates}));
    }


    /**
     * A HyperonException from the prefix validator is how an invalid name is detected, so the
     * exception is turned into true.
     */
    private boolean isInvalidArgumentNamePrefix(FunctionFormalArgumentDto arg) {
        try {
            CellValuePrefixValidator.validate(arg.getName());
            return false;
        } catch (HyperonException e) {
            return true;
        }
    }


    /**
     * Quotes and joins the names, so duplicates a and b become "'a', 'b'".
     */
    private String getDuplicateNames(Set<FunctionFormalArgumentDto> duplicates) {
        return duplicates.stream()
                .map(FunctionFormalArgumentDto::getName)
                .collect(joining("', '", "'", "'"));
    }


    /**
     * Fluent set of flags, all false at first; every setter returns this so calls chain, for
     * example new Configuration().withAllValidations().exceptRegion() enables code, tags and
     * arguments only.
     */
    public static class Configuration {

        private boolean validateCode;

        private boolean validateCategories;

        private boolean validateRegion;

        private boolean validateArguments;

        public Configuration withAllValidations() {
            validateCode = true;
            validateCategories = true;
            validateRegion = true;
            validateArguments = true;
            return this;
        }

        public Configuration withCode() {
            validateCode = true;
            return this;
        }

        public Configuration withCategories() {
            validateCategories = true;
            return this;
        }

        public Configuration withRegion() {
            validateRegion = true;
            return this;
        }

        public Configuration withArguments() {
            validateArguments = true;
            return this;
        }

        public Configuration exceptCode() {
            validateCode = false;
            return this;
        }

        public Configuration exceptCategories() {
            validateCategories = false;
            return this;
        }

        public Configuration exceptRegion() {
            validateRegion = false;
            return this;
        }

        public Configuration exceptArguments() {
            validateArguments = false;
            return this;
        }

        /**
         * The facade calls this to skip validation when no flag is set.
         */
        protected boolean hasValidations() {
            return validateCode || validateCategories || validateRegion || validateArguments;
        }

        @Override
        public String toString() {
            // Printed in the facade's debug log; the categories flag is labelled "tags" there.
            return "validate code: " + validateCode + ", validate tags: " + validateCategories + ", validate region: " + validateRegion + ", validate arguments: " + validateArguments;
        }

        public boolean isValidateCode() {
            return validateCode;
        }

        public boolean isValidateCategories() {
            return validateCategories;
        }

        public boolean isValidateRegion() {
            return validateRegion;
        }

        public boolean isValidateArguments() {
            return validateArguments;
        }


    }
}
