/*
 * Describes an output level: array and external flags on top of the code, label and type held by
 * AbstractLevelDto. It is built either through OutputLevelBuilder or with the no-arg constructor
 * and setters. Equality and hashing follow the same canEqual-based scheme as the input level DTO,
 * covering the superclass state plus both flags.
 */
package pl.dormezo.mpp.integration.model.parameter;

public class HyperonApiOutputLevelDto extends AbstractLevelDto {

    private boolean array;
    private boolean external;

    /**
     * Copies all five builder values; flags not set on the builder stay false.
     */
    public HyperonApiOutputLevelDto(OutputLevelBuilder builder) {
        this.code = builder.code;
        this.label = builder.label;
        this.type = builder.type;
        this.array = builder.array;
        this.external = builder.external;
    }

    public boolean isArray() {
        return this.array;
    }

    public boolean isExternal() {
        return this.external;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    /**
     * Leaves both flags false until their setters are called.
     */
    public HyperonApiOutputLevelDto() {
    }

    public static class OutputLevelBuilder {
        String code;
        String label;
        String type;
        boolean array;
        boolean external;

        public OutputLevelBuilder code(String code) {
            this.code = code;
            return this;
        }

        public OutputLevelBuilder label(String label) {
            this.label = label;
            return this;
        }

        public OutputLevelBuilder type(String type) {
            this.type = type;
            return this;
        }

        public OutputLevelBuilder array(boolean array) {
            this.array = array;
            return this;
        }

        public OutputLevelBuilder external(boolean external) {
            this.external = external;
            return this;
        }

        public HyperonApiOutputLevelDto build() {
            return new HyperonApiOutputLevelDto(this);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof HyperonApiOutputLevelDto)) return false;
        final HyperonApiOutputLevelDto other = (HyperonApiOutputLevelDto) o;
        // The reverse canEqual call keeps equality symmetric when a subclass narrows canEqual.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        if (this.isArray() != other.isArray()) return false;
        if (this.isExternal() != other.isExternal()) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof HyperonApiOutputLevelDto;
    }

    /**
     * Starts from the superclass hash, then folds in each flag as result*59 plus 79 for true or 97
     * for false. For a superclass hash of 0 with array true, that step gives 79.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        result = result * PRIME + (this.isArray() ? 79 : 97);
        result = result * PRIME + (this.isExternal() ? 79 : 97);
        return result;
    }
}
