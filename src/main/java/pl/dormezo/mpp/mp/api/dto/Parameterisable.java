package pl.dormezo.mpp.mp.api.dto;

import javax.validation.constraints.NotNull;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * Marks do objects with parameters, e.g. sandboxes, parameter profiles, etc.
 *
 */
public interface Parameterisable {

	int getId();

	/**
	 * Only the code is declared non-null; the other getters carry no such constraint.
	 */
	@NotNull
	String getCode();

	String getRegionCode();

	String getRegionVersionNumber();

	String getProfileCode();

	List<TagDto> getCategories();

	List<String> getCategoriesNames();
}
