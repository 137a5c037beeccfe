/*
 * Describes an input level: matching settings, a level creator, a property, a source and a union
 * flag, on top of the code, label and type held by AbstractLevelDto. Instances come either from
 * InputLevelDtoBuilder, whose build passes itself to the constructor, or from the no-arg
 * constructor followed by setters. Equality and hashing combine the superclass result with every
 * field declared here. They use a canEqual check so that subclasses can keep equals symmetric.
 */
package pl.dormezo.mpp.integration.model.parameter;

public class HyperonApiInputLevelDto extends AbstractLevelDto {

    private String matcher;
    private boolean reverseMatcher;
    private String levelCreator;
    private String property;
    private String source;
    private boolean union;

    /**
     * Copies every builder field, including the inherited code, label and type. Builder fields
     * that were never set stay null or false here.
     */
    public HyperonApiInputLevelDto(InputLevelDtoBuilder builder) {
        this.matcher = builder.matcher;
        this.reverseMatcher = builder.reverseMatcher;
        this.levelCreator = builder.levelCreator;
        this.property = builder.property;
        this.source = builder.source;
        this.union = builder.union;
        this.code = builder.code;
        this.label = builder.label;
        this.type = builder.type;
    }

    public String getMatcher() {
        return this.matcher;
    }

    public boolean isReverseMatcher() {
        return this.reverseMatcher;
    }

    public String getLevelCreator() {
        return this.levelCreator;
    }

    public String getProperty() {
        return this.property;
    }

    public String getSource() {
        return this.source;
    }

    public boolean isUnion() {
        return this.union;
    }

    public void setMatcher(String matcher) {
        this.matcher = matcher;
    }

    public void setReverseMatcher(boolean reverseMatcher) {
        this.reverseMatcher = reverseMatcher;
    }

    public void setLevelCreator(String levelCreator) {
        this.levelCreator = levelCreator;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setUnion(boolean union) {
        this.union = union;
    }

    /**
     * Leaves every field declared here null or false until its setter is called.
     */
    public HyperonApiInputLevelDto() {
    }

    /**
     * Mutable builder: each setter returns the same builder. build can be called repeatedly, each
     * time giving a separate DTO from the current values.
     */
    public static class InputLevelDtoBuilder {
        String code;
        String label;
        String type;
        String matcher;
        boolean reverseMatcher;
        String levelCreator;
        String property;
        String source;
        boolean union;

        public InputLevelDtoBuilder matcher(String matcher) {
            this.matcher = matcher;
            return this;
        }

        public InputLevelDtoBuilder reverseMatcher(boolean reverseMatcher) {
            this.reverseMatcher = reverseMatcher;
            return this;
        }

        public InputLevelDtoBuilder levelCreator(String levelCreator) {
            this.levelCreator = levelCreator;
            return this;
        }

        public InputLevelDtoBuilder property(String property) {
            this.property = property;
            return this;
        }

        public InputLevelDtoBuilder source(String source) {
            this.source = source;
            return this;
        }

        public InputLevelDtoBuilder union(boolean union) {
            this.union = union;
            return this;
        }

        public InputLevelDtoBuilder code(String code) {
            this.code = code;
            return this;
        }

        public InputLevelDtoBuilder label(String label) {
            this.label = label;
            return this;
        }

        public InputLevelDtoBuilder type(String type) {
            this.type = type;
            return this;
        }

        public HyperonApiInputLevelDto build() {
            return new HyperonApiInputLevelDto(this);
        }
    }

    /**
     * Checks identity, then type, then canEqual from the other side, then superclass state, then
     * each field declared here. Strings are compared null-safely, so two null matchers count as
     * equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof HyperonApiInputLevelDto)) return false;
        final HyperonApiInputLevelDto other = (HyperonApiInputLevelDto) o;
        // Asking the other object lets a subclass that overrides canEqual refuse to equal a plain
        // instance, which keeps a.equals(b) and b.equals(a) in step.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object thisMatcher = this.getMatcher();
        final Object otherMatcher = other.getMatcher();
        if (thisMatcher == null ? otherMatcher != null : !thisMatcher.equals(otherMatcher)) return false;
        if (this.isReverseMatcher() != other.isReverseMatcher()) return false;
        final Object thisLevelCreator = this.getLevelCreator();
        final Object otherLevelCreator = other.getLevelCreator();
        if (thisLevelCreator == null ? otherLevelCreator != null : !thisLevelCreator.equals(otherLevelCreator))
            return false;
        final Object thisProperty = this.getProperty();
        final Object otherProperty = other.getProperty();
        if (thisProperty == null ? otherProperty != null : !thisProperty.equals(otherProperty)) return false;
        final Object thisSource = this.getSource();
        final Object otherSource = other.getSource();
        if (thisSource == null ? otherSource != null : !thisSource.equals(otherSource)) return false;
        if (this.isUnion() != other.isUnion()) return false;
        return true;
    }

    /**
     * Subclasses that add state should override this as well as equals and hashCode, returning
     * true only for their own type.
     */
    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof HyperonApiInputLevelDto;
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike. It starts from the superclass
     * hash, then for each field multiplies by 59 and adds the field's hash, or 43 for null, 79 for
     * true and 97 for false. For example, with a superclass hash of 1 and a null matcher, the
     * first step gives 1*59+43 = 102. Int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object thisMatcher = this.getMatcher();
        result = result * PRIME + (thisMatcher == null ? 43 : thisMatcher.hashCode());
        result = result * PRIME + (this.isReverseMatcher() ? 79 : 97);
        final Object thisLevelCreator = this.getLevelCreator();
        result = result * PRIME + (thisLevelCreator == null ? 43 : thisLevelCreator.hashCode());
        final Object thisProperty = this.getProperty();
        result = result * PRIME + (thisProperty == null ? 43 : thisProperty.hashCode());
        final Object thisSource = this.getSource();
        result = result * PRIME + (thisSource == null ? 43 : thisSource.hashCode());
        result = result * PRIME + (this.isUnion() ? 79 : 97);
        return result;
    }
}
