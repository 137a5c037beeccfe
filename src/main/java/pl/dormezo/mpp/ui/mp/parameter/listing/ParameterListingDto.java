/*
 * Listing row for parameters that adds input levels to the shared parametrization row, and
 * includes them in equality and hashing.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

import java.util.Collection;

import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;

class ParameterListingDto extends ParametrizationListingDto {

    /**
     * Holds the row's input levels; null is allowed and is handled by equals and hashCode.
     */
    Collection<String> inputLevels;

    public Collection<String> getInputLevels() {
        return inputLevels;
    }

    public void setInputLevels(Collection<String> inputLevels) {
        this.inputLevels = inputLevels;
    }


    /**
     * Equality needs the other object to accept this one through canEqual, then equal superclass
     * fields, then equal input levels; two null level collections count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ParameterListingDto)) return false;
        ParameterListingDto other = (ParameterListingDto) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        Object thisInputLevels = this.getInputLevels();
        Object otherInputLevels = other.getInputLevels();
        if (thisInputLevels == null ? otherInputLevels != null : !thisInputLevels.equals(otherInputLevels))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof ParameterListingDto;
    }

    /**
     * Extends the superclass hash with input levels, where null contributes 43, so objects that
     * are equal under equals get the same hash.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        Object thisInputLevels = this.getInputLevels();
        result = result * PRIME + (thisInputLevels == null ? 43 : thisInputLevels.hashCode());
        return result;
    }
}
