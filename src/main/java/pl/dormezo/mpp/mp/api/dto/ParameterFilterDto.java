/*
 * Holds a saved filter and sorts it into a kind by searching its `filter` text for fixed quoted
 * markers such as `manyFunctions" : {`. Both `getType` and `getTitle` are built on those marker
 * checks, so `filter` must be set before either is called. Equality and hash code use only `name`,
 * so two filters with the same name but different filter text or owners compare equal. `getOwner`
 * falls back to the current user name from `LoginHelper` while `owner` is unset.
 */
package pl.dormezo.mpp.mp.api.dto;

import pl.dormezo.mpp.utils.Messages;

import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.worksession.TitleResolver;

/**
 * Representation of {@code ParameterFilterDto} data.
 *
 */
@Getter
@ToString
@Setter
public class ParameterFilterDto implements TitleResolver {

	private static final int MAX_DESCRIPTION_LENGTH = 255;
	public static final String PROPERTY_ID = "id";
	public static final String PROPERTY_ACTIONS = "actions";
	public static final String PROPERTY_DESCRIPTION = "description";
	public static final String PROPERTY_NAME = "name";
	private Integer id;

	@Size(min = 1, max = 32, message = "{common.incorrect.name.length}")
	private String name = "";

	@Size(max = MAX_DESCRIPTION_LENGTH, message = "{common.incorrectDescription}")
	private String description = "";

	private String filter;

	private String owner;

	private Integer ownerId;

	private Object source;

	private boolean global;

	public void setName(String name) {
		this.name = name.length() > 32
				// cut string and add ...
				? name.substring(0, 29) + "..."
				: name;
	}

	public String getOwner() {
		if (owner == null) {
			return LoginHelper.getCurrentUserName();
		}
		return owner;
	}

	/**
	 * Only `name` is hashed, matching `equals`. A null name gives 31 * 17 = 527.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + (name == null ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ParameterFilterDto other = (ParameterFilterDto) obj;
		if (name == null) {
			return other.name == null;
		}
		return name.equals(other.name);
	}

	@Override
	public String getTitle() {
		if (isFunctions()) {
			return Messages.message("parameter.filter.function");
		} else if (isOneParameter()) {
			return Messages.message("parameter.filter.parameter");
		} else  {
			return Messages.message("parameter.filter.parameters");
		}

	}

	/**
	 * Each marker check needs the exact spacing of quote, space, colon and space. Text serialised
	 * without those spaces matches nothing. A null `filter` throws.
	 */
	public boolean isOneParameter() {
		return filter.contains("singleParameter\" : {");
	}

	public boolean isOneFunction() {
		return filter.contains("singleFunctionCode\" : \"");
	}

	public boolean isDomain() {
		return filter.contains("domainNode\" : ");
	}

	public boolean isFunctions() {
		return isFunctions(filter);
	}

	public boolean isParameters() {
		return isParameters(filter);
	}

	public boolean isSession() {
		return filter.contains("sessionFilter\" : {");
	}

	/**
	 * These static forms let callers classify raw filter text without building a DTO.
	 */
	public static boolean isParameters(String filterString) {
		return filterString.contains("manyParameters\" : {");
	}

	public static boolean isFunctions(String filterString) {
		return filterString.contains("manyFunctions\" : {");
	}

	/**
	 * Get parameter filter type.
	 *
	 * @return Type.
	 */
	public FilterType getType() {
		// The order of checks matters. A filter carrying both function and parameter markers is
		// FUNCTION. Any filter matching none of the checked markers becomes DOMAIN, whether or not
		// it holds the `domainNode` marker.
		if (isFunctions() || isOneFunction()) {
			return FilterType.FUNCTION;
		}

		if (isParameters() || isOneParameter()) {
			return FilterType.PARAMETER;
		}

		if (isSession()) {
			return FilterType.SESSION;
		}

		return FilterType.DOMAIN;
	}

	/**
	 * Possible parameter filter types.
	 */
	public enum FilterType {
		PARAMETER,
		FUNCTION,
		SESSION,
		DOMAIN
	}
}
