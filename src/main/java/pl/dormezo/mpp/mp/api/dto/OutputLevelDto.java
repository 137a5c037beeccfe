/*
 * Describes one output level of a parameter by adding array and external flags to the inherited
 * level fields. It offers a copy, field-wise equality and a Builder in the same style as the input
 * level. It also turns off string-length validation for external levels. Unknown JSON properties
 * are ignored when it is read.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OutputLevelDto extends ParameterLevelDto {

    private boolean array;
    private boolean external;

    /**
     * copyTo copies the inherited fields, then the two own flags are set on the new instance.
     */
    public OutputLevelDto copy() {
        OutputLevelDto dto = new OutputLevelDto();
        this.copyTo(dto);
        dto.setArray(this.array);
        dto.setExternal(this.external);
        return dto;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof OutputLevelDto)) { return false; }

        OutputLevelDto that = (OutputLevelDto) o;

        if (this.getId() != that.getId()) { return false; }
        if (this.getNewTmpId() != that.getNewTmpId()) { return false; }
        if (this.diff(this.getCode(), that.getCode())) { return false; }
        if (this.diff(this.getLabel(), that.getLabel())) { return false; }
        if (this.diff(this.getType(), that.getType())) { return false; }

        if (this.array != that.array) { return false; }
        if (this.external != that.external) { return false; }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.getId();
        result = 31 * result + (this.getCode() != null ? this.getCode().hashCode() : 0);
        return result;
    }

    @Override
    public boolean isStringLengthValidation() {
        return super.isStringLengthValidation() && !external;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public boolean isArray() {
        return this.array;
    }

    public boolean isExternal() {
        return this.external;
    }

    @Override
    public String toString() {
        return "OutputLevelDto(super=" + super.toString() + ", array=" + this.isArray() + ", external=" + this.isExternal() + ")";
    }

    public static class Builder {
        final OutputLevelDto level;

        /**
         * Sets fields in a different order from the input-level builder, but each setter here is
         * independent, so the order does not change the result.
         */
        public Builder(int id, String code, String label, String type, String foreignKey) {
            this.level = new OutputLevelDto();
            this.level.setId(id);
            this.level.setType(type);
            this.level.setCode(code);
            this.level.setLabel(label);
            this.level.setForeignKey(foreignKey);
        }

        public Builder withArray(boolean array) {
            this.level.setArray(array);
            return this;
        }

        public Builder withExternal(boolean external) {
            this.level.setExternal(external);
            return this;
        }

        /**
         * Returns the single instance the builder holds. Later with calls change that same object.
         */
        public OutputLevelDto build() {
            return this.level;
        }
    }
}
