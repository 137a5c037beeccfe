/*
 * Reads one pack XML document from either a file path or an input stream, optionally checks it
 * against an XSD schema, unmarshals it with JAXB into an MppPack and turns each step element into
 * a bean through a caller-supplied factory. parse drives the whole flow: readPackToString, then
 * validate, then unmarshalling, then parseSteps. parseSteps matches each step's exact runtime
 * class against the public nested classes of MppPack and hands a fresh instance of that class plus
 * the step data to the factory. Read failures are logged and give an empty result, while schema
 * failures throw PackValidationException.
 */
package pl.dormezo.hyperon.core.superpack.imp;

import pl.dormezo.mpp.utils.xml.XMLValidator;

import javax.xml.bind.JAXB;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class PackImportFile {
    private static final Logger log = LoggerFactory.getLogger(PackImportFile.class);
    /**
     * Built only through fromPath or fromStream, so exactly one of these two fields is non-null;
     * readPackToString relies on that to pick its source.
     */
    private final Path absolutePath;
    private final InputStream packInputStream;

    private PackImportFile(Path absolutePath, InputStream inputStream) {
        this.absolutePath = absolutePath;
        this.packInputStream = inputStream;
    }

    public static PackImportFile fromPath(Path absolutePath) {
        return new PackImportFile(absolutePath, null);
    }
    /**
     * The stream is read to its end when parse runs, and nothing in this class closes it, so the
     * caller keeps ownership of it.
     */
    public static PackImportFile fromStream(InputStream inputStream) {
        return new PackImportFile(null, inputStream);
    }

    /**
     * The factory receives a new instance of the matched MppPack nested class and the unmarshalled
     * step object, and returns the bean; a null return drops that step. With validate true, a
     * schema failure throws before any unmarshalling happens.
     */
    public <T extends BasicPackStepBean> PackImportFile.ParseResult<T> parse(BiFunction<Object, Object, T> stepFactory, boolean validate) {
        try {
            String xml = readPackToString();
            // Null comes only from a source that is neither or both set, and it becomes an empty
            // result rather than an exception.
            if (xml == null) {
                return ParseResult.createEmptyResult();
            }
            if (validate) {
                validate(xml);
            }
            // Unmarshals from the text already read, so the same string is validated, parsed and
            // returned in the result.
            MppPack mppPack = JAXB.unmarshal(new StringReader(xml), MppPack.class);
            List<T> steps = parseSteps(mppPack, stepFactory);
            return new ParseResult<>(steps, xml);
        } catch (IOException e) {
            log.error("", e);
            return ParseResult.createEmptyResult();
        }
    }

    private String readPackToString() throws IOException {
        if (absolutePath == null && packInputStream != null) {
            return IOUtils.toString(packInputStream, StandardCharsets.UTF_8);
        } else if (packInputStream == null && absolutePath != null) {
            return FileUtils.readFileToString(absolutePath.toFile(), StandardCharsets.UTF_8);
        } else {
            return null;
        }
    }

    private <T extends BasicPackStepBean> List<T> parseSteps(MppPack mppPack, BiFunction<Object, Object, T> stepFactory) {
        // getClasses yields the public member classes, and these are the only types a step can be
        // matched to.
        List<Class<?>> stepsClass = new ArrayList<>(Arrays.asList(MppPack.class.getClasses()));
        List<T> steps = new ArrayList<>();

        // Steps come out in document order; any step whose class is not among the candidates is
        // skipped without a log entry.
        for (Serializable step : mppPack.getCheckNoActiveSessionOrCreateProfileOrSetProfile()) {
            for (Class<?> stepClassCandidate : stepsClass) {
                parseStep(step, stepClassCandidate, stepFactory).ifPresent(steps::add);
            }
        }
        return steps;
    }

    private <T extends BasicPackStepBean> Optional<T> parseStep(Serializable step, Class stepClassCandidate, BiFunction<Object, Object, T> stepFactory) {
        // Requires exact class equality, so an instance of a subclass of a nested class does not
        // match it.
        if (stepClassCandidate.equals(step.getClass())) {
            try {
                // Loads the class again by name, casts the step to it and passes that class on so
                // it can be instantiated.
                return parseStep(Class.forName(stepClassCandidate.getName()), Class.forName(stepClassCandidate.getName()).cast(step), stepFactory);
            } catch (ClassNotFoundException e) {
                log.error("", e);
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * newInstance needs an accessible no-argument constructor; if that fails, the error is logged
     * and the step is skipped.
     */
    private <T extends BasicPackStepBean> Optional<T> parseStep(Class<?> stepClass, Object stepData, BiFunction<Object, Object, T> stepFactory) {
        try {
            return Optional.ofNullable(stepFactory.apply(stepClass.newInstance(), stepData));
        } catch (InstantiationException | IllegalAccessException e) {
            log.error("", e);
            return Optional.empty();
        }
    }

    /**
     * The schema is given as the path "schema/mpp-pack.xsd"; any SAX or IO failure is logged and
     * rethrown unchecked with the validator's message, which stops parse.
     */
    private void validate(String xml) {
        try {
            XMLValidator.validate(xml, "schema/mpp-pack.xsd");
        } catch (SAXException | IOException e) {
            log.error("", e);
            throw new PackValidationException("Problem in steps section:" + e.getMessage());
        }
    }

    /**
     * Pairs the built steps with the raw XML text; the list is stored exactly as given, without a
     * copy.
     */
    public static final class ParseResult<T extends BasicPackStepBean> {
        private final List<T> steps;
        private final String xml;

        /**
         * An empty result holds an empty list and a null xml, so it equals a ParseResult built
         * with an empty ArrayList and a null xml.
         */
        public static <T extends BasicPackStepBean> ParseResult<T> createEmptyResult() {
            return new ParseResult<>(Collections.emptyList(), null);
        }

        public ParseResult(List<T> steps, String xml) {
            this.steps = steps;
            this.xml = xml;
        }

        public List<T> getSteps() {
            return this.steps;
        }

        public String getXml() {
            return this.xml;
        }

        /**
         * Value equality over steps and xml, with null-safe comparison of each field.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof PackImportFile.ParseResult)) {
                return false;
            }
            final PackImportFile.ParseResult<?> other = (PackImportFile.ParseResult<?>) o;
            final Object thisSteps = this.getSteps();
            final Object otherSteps = other.getSteps();
            if (thisSteps == null ? otherSteps != null : !thisSteps.equals(otherSteps)) {
                return false;
            }

            final Object thisXml = this.getXml();
            final Object otherXml = other.getXml();
            return thisXml == null ? otherXml == null : thisXml.equals(otherXml);
        }

        @Override
        public int hashCode() {
            // Uses 43 for a null field, so a result with both fields null hashes to
            // (1*59+43)*59+43 = 6061.
            final int PRIME = 59;
            int result = 1;
            final Object thisSteps = this.getSteps();
            result = result * PRIME + (thisSteps == null ? 43 : thisSteps.hashCode());

            final Object thisXml = this.getXml();
            result = result * PRIME + (thisXml == null ? 43 : thisXml.hashCode());

            return result;
        }

        @Override
        public String toString() {
            return "PackImportFile.ParseResult(steps=" + this.getSteps() + ", xml=" + this.getXml() + ")";
        }
    }
}
