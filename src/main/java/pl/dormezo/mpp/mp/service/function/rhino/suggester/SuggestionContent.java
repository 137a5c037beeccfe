/*
 * Holds the data for one suggestion description, built by SuggestionBundleControl from a YAML
 * entry and passed to the FreeMarker template as its root object. Suggestion holds the entry's own
 * fields and Headings holds the section titles shared by all entries of a file. The nested types
 * have getters only; Jackson's convertValue fills their private fields through the getter-named
 * properties. The template reads values through these getters.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import java.util.List;

/**
 * Zawartość podpowiedźi. Wykorzystywane przez silnik szablonów do renderowania podpowiedzi.
 */
public final class SuggestionContent {
    /**
     * Per-entry data; for the same file each instance pairs a different Suggestion with the same
     * Headings.
     */
    private final Suggestion suggestion;
    private final Headings headings;

    public Suggestion getSuggestion() {
        return suggestion;
    }

    public Headings getHeadings() {
        return headings;
    }

    public SuggestionContent(Suggestion suggestion, Headings headings) {
        this.suggestion = suggestion;
        this.headings = headings;
    }

    /**
     * Nested objects print with their default toString.
     */
    @Override
    public String toString() {
        return "SuggestionContent(suggestion=" + this.getSuggestion() + ", headings=" + this.getHeadings() + ")";
    }

    /**
     * Fields match the keys of one YAML entry; an absent key leaves its field null, and the
     * template has to cope with that.
     */
    public static class Suggestion {
        private String type;
        private String name;
        /**
         * Signature arguments as type and name pairs, kept apart from params, which carry name and
         * description.
         */
        private List<Argument> args;
        private String deprecated;
        private String desc;
        private String exampleAlternativeHeading;
        /**
         * Kept as a list of strings rather than one string.
         */
        private List<String> example;
        private String outputAlternativeHeading;
        private String output;
        private List<Parameter> params;
        private String returns;
        /**
         * Each item names an exception and describes it.
         */
        private List<Throw> thrown;
        private List<String> see;
        private String since;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public List<Argument> getArgs() {
            return args;
        }

        public String getDeprecated() {
            return deprecated;
        }

        public String getDesc() {
            return desc;
        }

        public String getExampleAlternativeHeading() {
            return exampleAlternativeHeading;
        }

        public List<String> getExample() {
            return example;
        }

        public String getOutputAlternativeHeading() {
            return outputAlternativeHeading;
        }

        public String getOutput() {
            return output;
        }

        public List<Parameter> getParams() {
            return params;
        }

        public String getReturns() {
            return returns;
        }

        public List<Throw> getThrown() {
            return thrown;
        }

        public List<String> getSee() {
            return see;
        }

        public String getSince() {
            return since;
        }
    }

    /**
     * Section titles read once per file from the entry under suggester.suggestion.headings and
     * shared by every rendered entry in it. Field names mirror the Suggestion fields they head.
     */
    public static class Headings {
        private String deprecated;
        private String example;
        private String output;
        private String params;
        private String returns;
        private String thrown;
        private String since;
        private String see;

        public String getDeprecated() {
            return deprecated;
        }

        public String getExample() {
            return example;
        }

        public String getOutput() {
            return output;
        }

        public String getParams() {
            return params;
        }

        public String getReturns() {
            return returns;
        }

        public String getThrown() {
            return thrown;
        }

        public String getSince() {
            return since;
        }

        public String getSee() {
            return see;
        }
    }

    /**
     * One signature argument; both values come straight from the YAML.
     */
    public static class Argument {
        private String type;
        private String name;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * One documented parameter, name with description.
     */
    public static class Parameter {
        private String name;
        private String desc;

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * One thrown exception: exc names it and desc explains it.
     */
    public static class Throw {
        private String exc;
        private String desc;

        public String getExc() {
            return exc;
        }

        public String getDesc() {
            return desc;
        }
    }
}
