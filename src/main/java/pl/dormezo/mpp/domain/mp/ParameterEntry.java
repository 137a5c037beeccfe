/*
 * Holds one row of a parameter table as an in-memory array of level values, while JPA persists it
 * through property-access getters and setters for eight columns. levelValues is the single store:
 * the first seven column accessors map to fixed slots, and the eighth column covers the rest of
 * the array. The array grows on demand when a higher index is set, and reads past its end return
 * null. sha1Code is computed from the values by generateSha1 and is not refreshed when they
 * change.
 */
package pl.dormezo.mpp.domain.mp;

import com.google.common.base.Preconditions;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;

/**
 * Wpis (wiersz) w tablicy parametru.
 *
 * Wartości poziomów zapisywane są w kolumnach level1..level8; poziomy powyżej ósmego
 * trafiają do kolumny level8, rozdzielone separatorem HIGHER_LEVEL_SEPARATOR.
 */
@Entity
@Table(indexes = @Index(name = "ix_pe_pid", columnList = "parameter_id"))
public class ParameterEntry extends BaseEntity implements io.oblevik.runtime.engine.core.parameter.ParameterEntry {

    /** Indeks poziomu 1, kolumna na maksymalnie 500 znaków */
    public static final int L1 = 0;

    /** Indeks poziomu 2, kolumna na maksymalnie 500 znaków */
    public static final int L2 = 1;

    /** Indeks poziomu 3, kolumna na maksymalnie 500 znaków */
    public static final int L3 = 2;

    /** Indeks poziomu 4, kolumna na maksymalnie 500 znaków */
    public static final int L4 = 3;

    /** Indeks poziomu 5, kolumna na maksymalnie 2000 znaków */
    public static final int L5 = 4;

    /** Indeks poziomu 6, kolumna na maksymalnie 2000 znaków */
    public static final int L6 = 5;

    /** Indeks poziomu 7, kolumna na maksymalnie 2000 znaków */
    public static final int L7 = 6;

    /** Indeks poziomu 8, kolumna na maksymalnie 2000 znaków */
    public static final int L8 = 7;
    private static final int LEVEL_LENGTH_SHORT = 500;
    private static final int LEVEL_LENGTH_LONG = 2000;
    /**
     * Shared empty start value; every setter replaces it with a new, longer array before writing,
     * so this instance is never written to.
     */
    private static final String[] EMPTY_LEVEL_ARRAY = new String[0];
    /**
     * Number of physical level columns; more values than this trigger joining in getLevel8, and
     * half of it is the split point in getColumnCapacity.
     */
    private static final int MAX_LEVELS = 8;
    public static final String HIGHER_LEVEL_SEPARATOR = "#col#";

    /**
     * Primary key drawn from the SEQ_PARAMETER_ENTRY sequence.
     */
    @Id
    @SequenceGenerator(name = "parameterentry_id_generator", sequenceName = "SEQ_PARAMETER_ENTRY")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "parameterentry_id_generator")
    private int id;

    /** Digest wartości poziomów wiersza */
    @Column(length = 64, nullable = false)
    private String sha1Code;

    /** Referencja do parametru, w którym znajduje się ten wiersz. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Parameter parameter;

    /** Wartości poziomów wiersza. */
    @Transient
    private String[] levelValues = EMPTY_LEVEL_ARRAY;

    /**
     * Kept only in memory; not mapped to a column.
     */
    @Transient
    private int pid;




    /**
     * No-argument constructor as JPA requires; the row starts with no level values.
     */
    public ParameterEntry() {
    }

    /**
     * The array is kept as passed, not copied; null becomes the empty array.
     */
    public ParameterEntry(String... levelValues) {
        this.levelValues = levelValues != null ? levelValues : EMPTY_LEVEL_ARRAY;
    }

    public Parameter getParameter() {
        return parameter;
    }

    /**
     * Wylicza i zapamiętuje kod SHA-1 wartości poziomów.
     *
     * @return wyliczony kod SHA-1 wiersza
     */
    public String generateSha1() {
        // Hashes the whole current array, including any values beyond the eighth, and stores the
        // result in the non-null sha1Code column.
        sha1Code = ParamSha1Helper.getRowSha1(levelValues);
        return sha1Code;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public String getSha1Code() {
        return sha1Code;
    }

    public void setSha1Code(String sha1Code) {
        this.sha1Code = sha1Code;
    }

    /**
     * Zwraca wartości poszczególnych poziomów.
     *
     * @param index indeks poziomu, liczony od 0
     * @return wartość poziomu
     */
    public String getLevelValue(int index) {
        // A negative index fails with IllegalArgumentException from Guava's checkArgument.
        Preconditions.checkArgument(index >= 0);
        // Indices past the end yield null instead of an exception, so short rows read as having
        // null trailing levels.
        return index < levelValues.length ? levelValues[index] : null;
    }

    /**
     * Zwraca wartości poszczególnych poziomów.
     *
     * @param indexNumber liczba porządkowa poziomu, liczona od 1.
     * @return wartość poziomu
     */
    public String getLevelValueNo(int indexNumber) {
        // Example: indexNumber 1 reads index 0; indexNumber 0 becomes -1 and fails the
        // precondition.
        return getLevelValue(indexNumber - 1);
    }

    public String getColumnValue(int colIndex) {
        // Example: with ten values, colIndex 7 returns the joined string for values 8 to 10, not
        // the single eighth value.
        return colIndex < L8 ? getLevelValue(colIndex) : getLevel8();
    }

    public void setLevelValue(int index, String pattern) {
        Preconditions.checkArgument(index >= 0, "Setting illegal level position: " + index);
        // Grows the array so that index is valid; e.g. setting index 5 on an empty row creates six
        // slots, the others null.
        increareLevelCapacityIfNecessary(index + 1);
        levelValues[index] = pattern;
    }

    private void increareLevelCapacityIfNecessary(int capacity) {
        int oldCapacity = levelValues.length;
        if (capacity > oldCapacity) {
            String oldLevels[] = levelValues;
            // The new array is exactly the requested size; slots after the copied ones start as
            // null.
            levelValues = new String[capacity];
            System.arraycopy(oldLevels, 0, levelValues, 0, oldCapacity);
        }
    }

    @Access(AccessType.PROPERTY)
    @Column(length = LEVEL_LENGTH_SHORT)
    public String getLevel1() {
        return getLevelValue(L1);
    }

    public void setLevel1(String pattern) {
        setLevelValue(ParameterEntry.L1, pattern);
    }

    @Access(AccessType.PROPERTY)
    @Column(length = LEVEL_LENGTH_SHORT)
    public String getLevel2() {
        return getLevelValue(L2);
    }

    public void setLevel2(String pattern) {
        setLevelValue(ParameterEntry.L2, pattern);
    }

    @Access(AccessType.PROPERTY)
    @Column(length = LEVEL_LENGTH_SHORT)
    public String getLevel3() {
        return getLevelValue(L3);
    }

    public void setLevel3(String pattern) {
        setLevelValue(ParameterEntry.L3, pattern);
    }

    @Access(AccessType.PROPERTY)
    @Column(length = LEVEL_LENGTH_SHORT)
    public String getLevel4() {
        return getLevelValue(L4);
    }

    public void setLevel4(String pattern) {
        setLevelValue(ParameterEntry.L4, pattern);
    }

    @Access(AccessType.PROPERTY)
    @Column(length = LEVEL_LENGTH_LONG)
    public String getLevel5() {
        return getLevelValue(L5);
    }

    public void setLevel5(String pattern) {
        setLevelValue(ParameterEntry.L5, pattern);
    }

    @Access(AccessType.PROPERTY)
    @Column(length = LEVEL_LENGTH_LONG)
    public String getLevel6() {
        return getLevelValue(L6);
    }

    public void setLevel6(String pattern) {
        setLevelValue(ParameterEntry.L6, pattern);
    }

    @Access(AccessType.PROPERTY)
    @Column(length = LEVEL_LENGTH_LONG)
    public String getLevel7() {
        return getLevelValue(L7);
    }

    public void setLevel7(String pattern) {
        setLevelValue(ParameterEntry.L7, pattern);
    }

    @Access(AccessType.PROPERTY)
    @Column(length = LEVEL_LENGTH_LONG)
    public String getLevel8() {
        // Example: values v1 to v10 are stored in this column as v8#col#v9#col#v10.
        if (levelValues.length > MAX_LEVELS) {
            // poziomy od ósmego wzwyż łączone są w jednej kolumnie
            return StringUtils.join(Arrays.copyOfRange(levelValues, L8, levelValues.length), HIGHER_LEVEL_SEPARATOR);
        } else {
            return getLevelValue(L8);
        }
    }

    public void setLevel8(String pattern) {
        if (pattern != null && pattern.contains(HIGHER_LEVEL_SEPARATOR)) {
            // split takes a regular expression, and #col# has no special characters, so it matches
            // literally; limit -1 keeps trailing empty parts, so a#col# gives a and an empty
            // string.
            String[] ext = pattern.split(HIGHER_LEVEL_SEPARATOR, -1);
            // Grows to 7 plus the part count; e.g. three parts need ten slots. Slots past them
            // that already hold values keep them.
            increareLevelCapacityIfNecessary(L8 + ext.length);
            System.arraycopy(ext, 0, levelValues, L8, ext.length);
        } else {
            // Without the separator, the value, null included, goes to index 7 only.
            setLevelValue(ParameterEntry.L8, pattern);
        }
    }

    /**
     * Returns the internal array, not a copy, so writes through it change the row but not
     * sha1Code.
     */
    @Transient
    public String[] getLevelValues() {
        return levelValues;
    }

    @Transient
    public String[] getLevels() {
        return getLevelValues();
    }

    @Transient
    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    /**
     * Stores the given array without copying; null becomes the empty array.
     */
    public void setLevelValues(String[] levelValues) {
        this.levelValues = levelValues != null ? levelValues : EMPTY_LEVEL_ARRAY;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ParameterEntry[#").append(getId());
        sb.append(' ');
        sb.append(Arrays.toString(levelValues));
        sb.append(" sha1=").append(sha1Code);
        sb.append(']');
        return sb.toString();
    }

    public static int getColumnCapacity(int columnIx) {
        Preconditions.checkArgument(columnIx >= 0 && columnIx <= L8);
        // Example: indices 0 to 3 give 500 and 4 to 7 give 2000; 8 or a negative index fails the
        // precondition.
        return columnIx < MAX_LEVELS / 2 ? LEVEL_LENGTH_SHORT : LEVEL_LENGTH_LONG;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

}
