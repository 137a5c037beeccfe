package pl.dormezo.mpp.integration.model.parameter;

/**
 * Equality and hash cover the inherited fields through super plus the six matching fields here.
 */
public class HyperonApiInputLevelDto extends AbstractLevelDto {

    private String matcher;
    private boolean reverseMatcher;
    private String levelCreator;
    private String property;
    private String source;
    private boolean union;

    /**
     * Copies every builder field, including code, label and type, which are inherited from
     * AbstractLevelDto. Unset builder booleans arrive as false.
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
     * Leaves strings null and flags false, to be filled through setters.
     */
    public HyperonApiInputLevelDto() {
    }

    /**
     * Holds code, label and type itself, because they belong to the parent DTO and are applied
     * only in the constructor.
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

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof HyperonApiInputLevelDto)) return false;
        final HyperonApiInputLevelDto other = (HyperonApiInputLevelDto) o;
        // Asking the other object's canEqual keeps equals symmetric when a subclass narrows
        // equality.
        if (!other.canEqual((Object) this)) return false;
        // Inherited fields must match too, so code, label and type take part.
        if (!super.equals(o)) return false;
        final Object this$matcher = this.getMatcher();
        final Object other$matcher = other.getMatcher();
        // Two null matchers count as equal. This same null rule is applied to every string field
        // below.
        if (this$matcher == null ? other$matcher != null : !this$matcher.equals(other$matcher)) return false;
        if (this.isReverseMatcher() != other.isReverseMatcher()) return false;
        final Object this$levelCreator = this.getLevelCreator();
        final Object other$levelCreator = other.getLevelCreator();
        if (this$levelCreator == null ? other$levelCreator != null : !this$levelCreator.equals(other$levelCreator))
            return false;
        final Object this$property = this.getProperty();
        final Object other$property = other.getProperty();
        if (this$property == null ? other$property != null : !this$property.equals(other$property)) return false;
        final Object this$source = this.getSource();
        final Object other$source = other.getSource();
        if (this$source == null ? other$source != null : !this$source.equals(other$source)) return false;
        if (this.isUnion() != other.isUnion()) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof HyperonApiInputLevelDto;
    }

    @Override
    public int hashCode() {
        // Null strings contribute 43, and booleans contribute 79 for true and 97 for false. For
        // example, with super hash h and a null matcher, the first step gives h*59+43.
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $matcher = this.getMatcher();
        // Int overflow wraps silently, which is harmless for a hash.
        result = result * PRIME + ($matcher == null ? 43 : $matcher.hashCode());
        result = result * PRIME + (this.isReverseMatcher() ? 79 : 97);
        final Object $levelCreator = this.getLevelCreator();
        result = result * PRIME + ($levelCreator == null ? 43 : $levelCreator.hashCode());
        final Object $property = this.getProperty();
        result = result * PRIME + ($property == null ? 43 : $property.hashCode());
        final Object $source = this.getSource();
        result = result * PRIME + ($source == null ? 43 : $source.hashCode());
        result = result * PRIME + (this.isUnion() ? 79 : 97);
        return result;
    }
}
