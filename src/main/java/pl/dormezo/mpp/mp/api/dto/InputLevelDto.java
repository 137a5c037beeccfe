/*
 * Describes one input level of a parameter and keeps three linked fields, levelCreator, property
 * and the combined source, in step with each other. setSource trims its value and routes it: a
 * value starting with "$" becomes the levelCreator, and anything else becomes the property.
 * setLevelCreator and setProperty each also update source. The two is-methods then report which
 * kind is in effect, and a non-null property wins over a levelCreator. equals and hashCode skip
 * source, since source is derived, and the nested Builder fills one instance through the same
 * setters.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.springframework.util.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InputLevelDto extends ParameterLevelDto {

    /**
     * A leading "$" marks a source text as a level creator rather than a property name.
     */
    private static final String NO_LITERAL_PREFIX = "$";

    private String matcher;
    private boolean reverseMatcher;
    private String levelCreator;
    private String property;
    private String source;

    private boolean union;

    public void setMatcher(String matcher) {
        this.matcher = matcher;
    }

    public void setLevelCreator(String levelCreator) {
        // Trims first, so "  calc " becomes "calc". A value without "$" then gets source "$f
        // calc", while "$expr" is kept as the source unchanged. A null argument clears
        // levelCreator but leaves source and property untouched.
        levelCreator = this.trim(levelCreator);
        this.levelCreator = levelCreator;
        if (levelCreator != null) {
            if (levelCreator.startsWith(NO_LITERAL_PREFIX)) {
                source = levelCreator;
            } else {
                source = "$f " + levelCreator;
            }
        }
    }

    /**
     * Spring's StringUtils returns null and empty input unchanged, so null passes straight through
     * both calls.
     */
    private String trim(String value) {
        value = StringUtils.trimLeadingWhitespace(value);
        return StringUtils.trimTrailingWhitespace(value);
    }

    public void setSource(String source) {
        // Clears both property and levelCreator before routing, so exactly one of them is set
        // afterwards, or neither when source is null. For example, "age" sets property "age", and
        // " $f calc " sets levelCreator "$f calc".
        source = this.trim(source);
        this.source = source;
        this.property = null;
        this.levelCreator = null;

        if (source != null) {
            if (source.startsWith(NO_LITERAL_PREFIX)) {
                this.levelCreator = source;
            } else {
                this.property = source;
            }
        }
    }

    public void setProperty(String property) {
        // Overwrites source only for a non-null property. Setting null leaves source pointing at
        // whatever it held before.
        this.property = property;
        if (property != null) {
            this.source = property;
        }
    }

    public boolean isSourceProperty() {
        return this.property != null;
    }

    /**
     * A levelCreator counts only while property is null, because setLevelCreator does not clear an
     * existing property.
     */
    public boolean isSourceLevelCreator() {
        return this.property == null && this.levelCreator != null;
    }

    /**
     * matcher and reverseMatcher are printed together and only when a matcher is set. source is
     * never printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("InputLevel[").append(super.toString());
        if (this.levelCreator != null) {
            sb.append(", levelCreator=").append(this.levelCreator);
        }
        if (this.property != null) {
            sb.append(", property=").append(this.property);
        }
        if (this.matcher != null) {
            sb.append(", matcher=").append(this.matcher);
            sb.append(", reverseMatcher=").append(this.reverseMatcher);
        }
        if (this.union) {
            sb.append(", union");
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * copyTo fills the inherited fields first. setLevelCreator then runs before setProperty, so
     * the copy's source is rebuilt: from the property when one exists, otherwise from the
     * levelCreator. Because the copy's source is derived in this order rather than copied, a
     * levelCreator without "$" gets source "$f" plus its text.
     */
    public InputLevelDto copy() {
        InputLevelDto dto = new InputLevelDto();
        this.copyTo(dto);
        dto.setMatcher(this.matcher);
        dto.setReverseMatcher(this.reverseMatcher);
        dto.setLevelCreator(this.levelCreator);
        dto.setProperty(this.property);
        dto.setUnion(this.union);
        return dto;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof InputLevelDto)) { return false; }

        InputLevelDto that = (InputLevelDto) o;

        // Compares the inherited id, temporary id, code, label and type, then the own fields. It
        // uses the inherited diff helper for the strings.
        if (this.getId() != that.getId()) { return false; }
        if (this.getNewTmpId() != that.getNewTmpId()) { return false; }
        if (this.diff(this.getCode(), that.getCode())) { return false; }
        if (this.diff(this.getLabel(), that.getLabel())) { return false; }
        if (this.diff(this.getType(), that.getType())) { return false; }

        if (this.diff(this.levelCreator, that.levelCreator)) { return false; }
        if (this.diff(this.matcher, that.matcher)) { return false; }
        if (this.reverseMatcher != that.reverseMatcher) { return false; }
        if (this.diff(this.property, that.property)) { return false; }
        if (this.union != that.union) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses id, code, levelCreator and property, which are all among the fields equals
        // compares.
        int result = this.getId();
        result = 31 * result + (this.getCode() != null ? this.getCode().hashCode() : 0);
        result = 31 * result + (this.levelCreator != null ? this.levelCreator.hashCode() : 0);
        result = 31 * result + (this.property != null ? this.property.hashCode() : 0);
        return result;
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

    public void setReverseMatcher(boolean reverseMatcher) {
        this.reverseMatcher = reverseMatcher;
    }

    public void setUnion(boolean union) {
        this.union = union;
    }

    /**
     * build returns the same instance it filled. Any with call made after build still changes the
     * object already returned.
     */
    public static class Builder {
        final InputLevelDto level;

        public Builder(int id, String code, String label, String type, String foreignKey) {
            this.level = new InputLevelDto();
            this.level.setId(id);
            this.level.setCode(code);
            this.level.setLabel(label);
            this.level.setType(type);
            this.level.setForeignKey(foreignKey);
        }

        /**
         * Goes through setLevelCreator, so source is derived exactly as it is for a direct call.
         */
        public Builder withLevelCreator(String levelCreator) {
            this.level.setLevelCreator(levelCreator);
            return this;
        }

        public Builder withProperty(String prop) {
            this.level.setProperty(prop);
            return this;
        }

        public Builder withMatcher(String matcher) {
            this.level.setMatcher(matcher);
            return this;
        }

        public Builder withReverseMatcher(boolean reverseMatcher) {
            this.level.setReverseMatcher(reverseMatcher);
            return this;
        }

        public Builder withUnion(boolean union) {
            this.level.setUnion(union);
            return this;
        }

        public InputLevelDto build() {
            return this.level;
        }
    }
}
