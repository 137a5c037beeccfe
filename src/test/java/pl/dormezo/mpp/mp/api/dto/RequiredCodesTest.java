/*
 * Checks with a plain Bean Validation validator, built without a Spring context, that SystemUser's
 * login, RegionDto's code and TagDto's name each yield at least one violation for null, an empty
 * string and a single space, and none once given a value. validateProperty checks only the named
 * property, so fields left unset on these objects add no violations.
 */
package pl.dormezo.mpp.mp.api.dto;

import static org.assertj.core.api.Assertions.assertThat;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;

/**
 * The forms validate through BeanValidationBinder, which refuses an empty or blank tag name, region
 * code or login, and takes a filled one.
 */
class RequiredCodesTest {

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    @Test
    void emptyCodesAreRefused() {
        SystemUser user = new SystemUser();
        // One SystemUser is reused and its login is overwritten on each pass, so each of the three
        // values is judged alone.
        for (String value : new String[] {null, "", " "}) {
            user.setLogin(value);
            assertThat(validator.validateProperty(user, "login")).isNotEmpty();
            assertThat(validator.validateProperty(new RegionDto(value), "code")).isNotEmpty();
            assertThat(validator.validateProperty(new TagDto(value), "name")).isNotEmpty();
        }
        // After the loop the login still holds " ", so setting "jan" shows that the same object
        // passes once it is filled.
        user.setLogin("jan");
        assertThat(validator.validateProperty(user, "login")).isEmpty();
        assertThat(validator.validateProperty(new RegionDto("R1"), "code")).isEmpty();
        assertThat(validator.validateProperty(new TagDto("GOLD"), "name")).isEmpty();
    }
}
