/*
 * Enumerates seven attribute actions; getDescription uses the message for the constant as a
 * String.format pattern, so its placeholders must match the values passed.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import pl.dormezo.mpp.utils.Messages;

public enum DomainTypeAttributeActions {

    NO_CHANGES,

    ADD_NEW_DEFAULT,

    SET_ONLY_FOR_EMPTY,

    SET_ONLY_EQUAL_TO_OLD,

    SET_EMPTY_OR_EQUAL_TO_OLD,

    SET_TO_ALL,

    SET_NOT_EQUAL_TO_OLD;


    public String getDescription(Object... values) {
        return String.format(Messages.enumMessage(this), values);
    }


}
