/*
 * Loads a superpack's properties XML, checks its entries, and writes their values into the
 * superpack's process file. getProperties and isValid unmarshal the file into the inherited
 * nodeObject on first use and reuse it afterwards. replacePropertiesInConfig reads nodeObject
 * without loading it, so one of those two must run first. Validation refills the problems list on
 * each run: it reports duplicate codes and bad formats, and it checks min and max bounds only for
 * properties whose format is usable.
 */
package pl.dormezo.mpp.superpack.imports;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.ui.administration.superpack.xml.PropertyType;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.xml.AbstractXmlElement;

/**
 * The superpackFile supplies both paths: the properties file that is read and the process file
 * that is rewritten in place.
 */
public class PropertiesController extends AbstractXmlElement<Properties> {
    private final static Logger LOGGER = LoggerFactory.getLogger(PropertiesController.class);
    private final SuperpackFile superpackFile;
    /**
     * Stays null until isValid runs, so getProblems returns null before the first validation.
     */
    private List<String> problems;

    PropertiesController(SuperpackFile superpackFile) {
        this.superpackFile = superpackFile;
    }


    /**
     * Returns the list held by the cached root object, not a copy, so later calls see the same
     * entries.
     */
    public List<Properties.Property> getProperties() throws IOException, JAXBException {
        if (nodeObject == null) {
            nodeObject = unmarshalProperties();
        }
        return nodeObject.getProperty();
    }

    /**
     * The file is read only once, but validation runs again on every call, so problems always
     * matches the latest run.
     */
    public boolean isValid() throws IOException, JAXBException {
        if (nodeObject == null) {
            nodeObject = unmarshalProperties();
        }
        return validateProperties();
    }

    public List<String> getProblems() {
        return problems;
    }

    /**
     * Reads the whole process file as UTF-8, replaces placeholders one property at a time in list
     * order, then writes the result back. Because of that order, if property a has value "${b}"
     * and b comes later, b's value ends up in a's place. IO errors are logged and give false.
     */
    public boolean replacePropertiesInConfig() {
        try {
            Path path = Paths.get(superpackFile.getProcessFile());
            Charset charset = StandardCharsets.UTF_8;
            String content = new String(Files.readAllBytes(path), charset);

            for (Properties.Property property : nodeObject.getProperty()) {
                // The code is inserted as quoted regex text, so code "rate" matches "${rate}".
                // Regex characters inside a code are matched literally.
                StringBuilder code = new StringBuilder("\\$\\{");
                code.append(Pattern.quote(property.getCode()));
                code.append("}");
                // quoteReplacement keeps '$' and '\' in values literal, so the value "$5" is
                // inserted as "$5" and not read as a group reference.
                content = content.replaceAll(code.toString(), Matcher.quoteReplacement(property.getPropertyValue()));

            }
            Files.write(path, content.getBytes(charset));
            LOGGER.trace("pack.xml after properties replacement: {}", content);
            return true;
        } catch (IOException e) {
            LOGGER.error("", e);
            return false;
        }
    }

    private boolean validateProperties() {
        problems = new ArrayList<>();
        Set<String> codes = new HashSet<>();
        for (Properties.Property property : nodeObject.getProperty()) {
            checkDuplications(codes, property);
            // Range checks would use the format again, so they are skipped when the format itself
            // is bad.
            if (isFormatCorrect(property)) {

                checkRange(property);
            }
        }
        return problems.isEmpty();
    }

    private void checkRange(Properties.Property property) {
        // Bounds matter only for DATE and NUMBER; other types skip the check even when they set
        // min or max.
        if (StringUtils.isBlank(property.getMax()) && StringUtils.isBlank(property.getMin())) {
            return;
        }
        switch (property.getType()) {
            case DATE:
                checkDate(property);
                return;
            case NUMBER:
                checkNumber(property);
                return;
            default:
        }
    }

    /**
     * Each bound must pass three steps: a NumberFormat parse, a full match against the regex
     * format, and BigDecimal construction. Any failure, including a NumberFormatException from
     * BigDecimal, ends in the catch. The flag first tells the message whether the min bound or the
     * max bound was being checked. Example: min "10", max "5", format "\d+" passes every step, and
     * then 10 > 5 adds incorrectRange.
     */
    private void checkNumber(Properties.Property property) {
        boolean first = true;
        try {
            BigDecimal minNumber = getMinNumber(property);

            BigDecimal maxNumber = null;
            NumberFormat format = NumberFormat.getInstance();
            if (StringUtils.isNotBlank(property.getMax())) {
                first = false;

                // The parsed value is discarded. This call only throws ParseException when the
                // text has no leading number; NumberFormat parses just a prefix, so "12abc" gets
                // through here and the regex decides.
                format.parse(property.getMax());
                Pattern pattern = Pattern.compile(property.getFormat());

                if (!pattern.matcher(property.getMax()).matches()) {
                    throw new HyperonException("Invalid format");
                }
                maxNumber = new BigDecimal(property.getMax());
            }
            // Only min greater than max is reported, so equal bounds are accepted.
            if (minNumber != null && maxNumber != null && minNumber.compareTo(maxNumber) > 0) {
                problems.add(Messages.message("superpack.validation.properties.incorrectRange",
                        property.getCode(), property.getMin(), property.getMax()));
            }
        } catch (Exception e) {
            // Covers a failed parse, a format mismatch and a bad BigDecimal alike, with one
            // message that shows the bound that failed.
            LOGGER.error("", e);
            problems.add(Messages.message("superpack.validation.properties.incorrectRangeFormat",
                    property.getCode(), first ? Messages.message("superpack.validation.properties.rangeFrom") :
                            Messages.message("superpack.validation.properties.rangeTo"),
                    first ? property.getMin() : property.getMax(), property.getFormatValidationMsg()));
        }
    }

    private BigDecimal getMinNumber(Properties.Property property) throws ParseException {
        NumberFormat format = NumberFormat.getInstance();
        BigDecimal minNumber = null;
        if (StringUtils.isNotBlank(property.getMin())) {
            format.parse(property.getMin());

            Pattern pattern = Pattern.compile(property.getFormat());
            if (!pattern.matcher(property.getMin()).matches()) {
                throw new HyperonException("Invalid format");
            }
            minNumber = new BigDecimal(property.getMin());
        }
        return minNumber;
    }

    /**
     * The formatter is non-lenient, so a date with a day or month out of range fails to parse. A
     * bound must also have exactly as many characters as the pattern: with "dd.MM.yyyy" (10
     * characters), "1.02.2020" (9 characters) parses but is rejected. A failure in getMinDate
     * keeps first true, so the message names the min bound.
     */
    private void checkDate(Properties.Property property) {
        boolean first = true;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(property.getFormat());
            formatter.setLenient(false);

            Date min = getMinDate(property, formatter);
            Date max = null;
            if (StringUtils.isNotBlank(property.getMax())) {
                first = false;

                max = formatter.parse(property.getMax());
                if (property.getMax().length() != property.getFormat().length()) {
                    throw new ParseException("Format", 0);
                }

            }
            if (min != null && max != null) {
                // Unlike the numeric check, min must be strictly earlier, so equal dates are
                // reported as an incorrect range.
                if (min.before(max) == false) {
                    problems.add(Messages.message("superpack.validation.properties.incorrectRange",
                            property.getCode(), property.getMin(), property.getMax()));
                }
            }
        } catch (ParseException e) {
            problems.add(Messages.message("superpack.validation.properties.incorrectRangeFormat",
                    property.getCode(), first ? Messages.message("superpack.validation.properties.rangeFrom") :
                            Messages.message("superpack.validation.properties.rangeTo"),
                    first ? property.getMin() : property.getMax(), property.getFormatValidationMsg()));
        }
    }

    /**
     * The parse runs before the length check, so unparseable text fails there, and text that
     * parses but has a different length fails next.
     */
    private Date getMinDate(Properties.Property property, SimpleDateFormat formatter) throws ParseException {
        Date min = null;
        if (StringUtils.isNotBlank(property.getMin())) {
            min = formatter.parse(property.getMin());
            if (property.getMin().length() != property.getFormat().length()) {
                throw new ParseException("Inny format", 0);
            }
        }
        return min;
    }

    /**
     * Every repeat is reported, so a code that appears three times adds two messages.
     */
    private void checkDuplications(Set<String> codes, Properties.Property property) {
        if (codes.contains(property.getCode())) {
            problems.add(Messages.message("superpack.validation.properties.duplicated", property.getCode()));
        }
        codes.add(property.getCode());
    }

    /**
     * DATE formats are checked as SimpleDateFormat patterns; every other type, NUMBER included, is
     * checked as a regex.
     */
    private boolean isFormatCorrect(Properties.Property property) {
        if (property.getType() == PropertyType.DATE) {
            return isDateFormatCorrect(property);
        }
        return isOtherFormatCorrect(property);
    }

    private boolean isOtherFormatCorrect(Properties.Property property) {
        try {
            Pattern.compile(property.getFormat());
        } catch (PatternSyntaxException e) {
            LOGGER.error("", e);
            problems.add(Messages.message("superpack.validation.properties.incorrectFormat", property.getFormat(),
                    property.getCode()));
            return false;
        }
        return true;
    }

    private boolean isDateFormatCorrect(Properties.Property property) {
        try {
            // The constructor throws IllegalArgumentException for an unknown pattern letter, which
            // is what this test relies on.
            new SimpleDateFormat(property.getFormat());
        } catch (IllegalArgumentException e) {
            LOGGER.error("", e);
            problems.add(Messages.message("superpack.validation.properties.incorrectFormat", property.getFormat(),
                    property.getCode()));
            return false;
        }
        return true;
    }

    /**
     * Reads the properties file as UTF-8 through a StAX reader and binds it to Properties with
     * JAXB. A failure to create the reader is wrapped in JAXBException, so callers see just two
     * exception types.
     */
    private Properties unmarshalProperties() throws IOException, JAXBException {
        Path path = Paths.get(superpackFile.getPropertiesFile());
        Charset charset = StandardCharsets.UTF_8;
        try (BufferedReader fileReader = Files.newBufferedReader(path, charset)) {
            Source source = new StreamSource(fileReader);
            JAXBContext jaxbContext = JAXBContext.newInstance(Properties.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // Throwing from the handler stops unmarshalling at the first warning or error rather
            // than going on with partial data.
            jaxbUnmarshaller.setEventHandler(event -> {
                throw new ImportException(event.getMessage(), event.getLinkedException());
            });
            // external entities of the uploaded file are not resolved
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader;
            try {
                reader = inputFactory.createXMLStreamReader(source);
            } catch (XMLStreamException e) {
                throw new JAXBException(e);
            }
            try {
                // Unmarshalling with a declared type binds the root element to Properties whatever
                // that element is named.
                JAXBElement<Properties> result = jaxbUnmarshaller.unmarshal(reader, Properties.class);
                return result.getValue();
            } finally {
                try {
                    // Closing an XMLStreamReader does not close its input, so the file reader is
                    // still closed separately by the try-with-resources block.
                    reader.close();
                } catch (XMLStreamException e) {
                    LOGGER.error("", e);
                }
            }
        }
    }

}
