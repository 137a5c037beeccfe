/*
 * Checks an imported parameter definition and gathers every finding into one ValidationResult:
 * info messages for passed checks, error or warning messages for failures. validate first runs the
 * four basic checks on code, level uniqueness, level definition and categories. It then adds
 * region, alias master and external source checks that depend on the parameter's flags. The master
 * check runs only when the region check, if any, produced an info message. Finally each input
 * level's matcher and each level's type are checked against the runtime constants and the
 * dictionary codes held by the dictionary service.
 */
package pl.dormezo.mpp.imports.parameter;

import static pl.dormezo.mpp.utils.Messages.message;
import static io.oblevik.runtime.helper.ConstantsUtil.getMatchers;
import static io.oblevik.runtime.helper.ConstantsUtil.getTypes;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static pl.dormezo.mpp.imports.ValidationResult.ValidationMessage.error;
import static pl.dormezo.mpp.imports.ValidationResult.ValidationMessage.info;
import static pl.dormezo.mpp.mp.service.function.ValidationMessageType.ERROR;
import static pl.dormezo.mpp.mp.service.function.ValidationMessageType.INFO;
import static pl.dormezo.mpp.mp.service.function.ValidationMessageType.WARN;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindException;

import pl.dormezo.hyperon.common.external.ExternalDataSourceProvider;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.imports.ValidationResult.ValidationMessage;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParFunCodeValidator;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.validator.LevelsDefinitionValidator;
import pl.dormezo.mpp.mp.api.dto.validator.LevelsUniqueValidator;
import pl.dormezo.mpp.mp.api.dto.validator.TagsValidator;
import pl.dormezo.mpp.mp.service.DictionaryService;
import pl.dormezo.mpp.mp.service.parameter.alias.MasterExistenceChecker;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagService;

@Component
public class ParameterValidator {

	private final RegionService regionService;
	private final TagService tagService;
	private final MasterExistenceChecker masterExistenceChecker;
	private final DictionaryService dictionaryService;
	private final ParFunCodeValidator codeValidator;
	private final LevelsDefinitionValidator defValidator;
	private final LevelsUniqueValidator levelsUniqueValidator;
	private final ExternalDataSourceProvider coreExternalDataSourceProvider;

	@Autowired
	public ParameterValidator(RegionService regionService, TagService tagService, MasterExistenceChecker masterExistenceChecker,
	                          DictionaryService dictionaryService, ExternalDataSourceProvider coreExternalDataSourceProvider) {
		this.regionService = regionService;
		this.tagService = tagService;
		this.masterExistenceChecker = masterExistenceChecker;
		this.dictionaryService = dictionaryService;
		this.coreExternalDataSourceProvider = coreExternalDataSourceProvider;
		// The three structural validators are built here rather than injected, and each instance
		// is reused for every parameter this component validates.
		codeValidator = new ParFunCodeValidator();
		defValidator = new LevelsDefinitionValidator();
		levelsUniqueValidator = new LevelsUniqueValidator();
	}

	/**
	 * The result always holds the four basic messages, and further messages are appended as the
	 * conditions below apply, so callers must look at message types rather than count entries.
	 */
	public ValidationResult validate(ParameterDto parameter) {
		ValidationResult validate = basicValidation(parameter);

		// Stays true when the parameter names no region, so the master check below is not blocked
		// in that case.
		boolean isValidRegion = true;
		// A dictionary parameter with a region gets an error here, but the region is still looked
		// up below.
		if (parameter.isDictionary() && parameter.getRegionCode() != null) {
			validate.addValidationMessage(error(message("parametrization.parameters.import.error.regionAssignedToDictionary",
			                                            parameter.getCode())));
		}

		if (parameter.getRegionCode() != null) {
			ValidationMessage validateRegion = validateRegion(parameter);
			validate.addValidationMessage(validateRegion);
			// Only an info message counts as a valid region; a region missing from the profile
			// yields an error and stops the master lookup.
			isValidRegion = INFO.equals(validateRegion.getType());
		}

		if (isValidRegion && parameter.isSlave() && parameter.getMasterName() != null) {
			validate.addValidationMessage(validateMasterPresence(parameter));
		}

		// With the external flag set, a blank source name is reported without asking the provider;
		// otherwise the provider must know the named source. Parameters without the flag skip both
		// checks.
		if (parameter.isExternalSource() && isBlank(parameter.getExternalDataSource())) {
			validate.addValidationMessage(error(message("parametrization.parameters.import.warn.externalSourceNotDefined",
			                                            parameter.getExternalDataSource())));
		} else if (parameter.isExternalSource() && !coreExternalDataSourceProvider.hasExternalDataSourceWith(parameter.getExternalDataSource())) {
			validate.addValidationMessage(error(message("parametrization.parameters.import.warn.externalSourceNotAvailable",
			                                            parameter.getExternalDataSource())));
		}

		typeMatchersValidation(parameter.getInputLevels(), validate);

		levelsTypeValidation(parameter.getAllLevels(), validate);
		
		return validate;
	}

	/**
	 * Matchers are optional per input level; a non-empty matcher that is not allowed for the
	 * level's type produces only a warning, not an error.
	 */
	private void typeMatchersValidation(List<InputLevelDto> inputLevels, ValidationResult validate) {
		inputLevels.forEach(input -> {
			String code = input.getCode();
			String matcher = input.getMatcher();
			String type = input.getType();
			checkMatcher(validate, code, matcher, type);
		});
	}

	private void levelsTypeValidation(List<ParameterLevelDto> levels, ValidationResult validate) {
		levels.forEach(input -> {
			String type = input.getType();
			String code = input.getCode();
			checkType(validate, type, code);
		});
	}

	/**
	 * A type passes if it is a built-in runtime type or any dictionary code; because of
	 * short-circuiting, dictionary codes are fetched from the service only for types not found
	 * among the built-ins, once per such level.
	 */
	private void checkType(ValidationResult validate, String type, String code) {
		if (!getTypes().contains(type) && !this.getDictionaries().contains(type)) {
			validate.addValidationMessage(ERROR, message("parameter.validation.type.invalid", type, code));
		}
	}

	private List<String> getDictionaries() {
		return dictionaryService.findAllDictionariesCodes();
	}

	/**
	 * The allowed matchers depend on the level's type: for example, a level with matcher M whose
	 * type's matcher list lacks M adds a WARN message naming M and the level code.
	 */
	private void checkMatcher(ValidationResult validate, String code, String matcher, String type) {
		if (isEmpty(matcher)) {
			return;
		}
		if (!getMatchers(type).contains(matcher)) {
			validate.addValidationMessage(WARN, message("parameter.validation.type.matcher.invalid", matcher, code));
		}
	}

	/**
	 * Each of the four checks returns exactly one message, info when passed or error when failed,
	 * so a new result starts with four entries.
	 */
	private ValidationResult basicValidation(ParameterDto parameter) {
		ValidationResult validationResult = new ValidationResult();
		validationResult.addValidationMessage(validateCode(parameter));
		validationResult.addValidationMessage(validateLevelUniqueness(parameter));
		validationResult.addValidationMessage(validateLevelDefinition(parameter));
		validationResult.addValidationMessage(validateCategories(parameter));
		return validationResult;
	}

	private ValidationResult.ValidationMessage validateCode(ParameterDto parameter) {
		// The code string itself is the binding target; only the first error's default message is
		// kept, so any later code errors are dropped from the result.
		BindException errors = new BindException(parameter.getCode(), "code");
		codeValidator.validate(parameter.getCode(), errors);
		if (errors.hasErrors()) {
			return error(errors.getAllErrors().get(0).getDefaultMessage());
		}
		return info(message("parameter.validation.correct.code"));
	}

	private ValidationResult.ValidationMessage validateLevelUniqueness(ParameterDto parameter) {
		BindException errors = new BindException(parameter, "parameter");
		levelsUniqueValidator.validate(parameter, errors);
		if (errors.hasErrors()) {
			return error(message("parametrization.parameters.import.error.duplicatedLevels", levelsUniqueValidator.getMessage(errors)));
		}
		return info(message("parameter.validation.correct.level.uniqueness"));
	}

	private ValidationResult.ValidationMessage validateLevelDefinition(ParameterDto parameter) {
		BindException errors = new BindException(parameter, "parameter");
		defValidator.validate(parameter, errors);
		if (errors.hasErrors()) {
			return getErrorValidationResult(errors);
		}
		return getValidResult();
	}

	private ValidationResult.ValidationMessage getValidResult() {
		return info(message("parameter.validation.correct.level.definition"));
	}

	private ValidationResult.ValidationMessage getErrorValidationResult(BindException errors) {
		// Joins field error codes, not resolved messages, with commas: errors with codes a and b
		// become the text a,b. Object-level errors are not included.
		String errorMessage = errors.getFieldErrors().stream().map(DefaultMessageSourceResolvable::getCode).collect(Collectors.joining(","));
		return error(errorMessage);
	}

	private ValidationResult.ValidationMessage validateRegion(ParameterDto parameter) {
		String regionCode = parameter.getRegionCode();
		String profileCode = parameter.getProfileCode();
		// The region must exist within the parameter's profile; a null lookup means it is absent
		// there.
		RegionDto existingRegion = regionService.getByCode(regionCode, profileCode);
		if (existingRegion == null)
			return error(message("parametrization.parameters.import.error.regionNotInProfile", regionCode));

		return info(message("parameter.validation.correct.region"));
	}

	private ValidationResult.ValidationMessage validateCategories(ParameterDto parameter) {
		BindException errors = new BindException(parameter, "parameter");
		// The validator is rebuilt on each call from the currently active tags, and all categories
		// report into one errors object, so a single message covers every unknown tag; a parameter
		// with no categories gets an info result.
		TagsValidator tagsValidator = new TagsValidator(tagService.getAllActiveTags());
		for (TagDto tagDto : parameter.getCategories()) {
			tagsValidator.validate(tagDto, errors);
		}
		if (errors.hasErrors())
			return error(message("parametrization.parameters.import.error.paramWithTagsNotExistingInDB", tagsValidator.getMessage(errors)));

		return info(message("parameter.validation.correct.tags"));
	}

	private ValidationResult.ValidationMessage validateMasterPresence(ParameterDto parameter) {
		// The master is looked up for the parameter's region version, not by name alone.
		boolean masterExists = masterExistenceChecker.existsMaster(parameter.getMasterName(), parameter.getRegionVersion());
		return getMessageForAliasValidation(masterExists, (parameter.getMasterName()));
	}

	private ValidationResult.ValidationMessage getMessageForAliasValidation(boolean masterExists, String masterName) {
		if (masterExists) {
			return info(message("parameter.validation.correct.alias.master.exists"));
		}
		return error(message("parametrization.parameters.import.error.alias.master.not.found", masterName));
	}
}
