/*
 * Defines the persisted parameter table: its input and output level definitions, its data rows,
 * tags, flags and region version, with the bookkeeping that keeps these linked. Level adders set
 * each level's back-reference to this parameter, and the varargs ones then call
 * setupLevelOrdering, which numbers all levels in one sequence with inputs first and outputs
 * after. addEntry links a row and fixes its SHA-1 from its current values before putting it in the
 * set. archive combines touch, the archive flag and a new name built from the fresh timestamp.
 * toString builds a one-line summary of the identity and set flags.
 */
package pl.dormezo.mpp.domain.mp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Type;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Levels and entries cascade every operation and delete orphans, so removing an element from one
 * of those collections deletes its row on flush; tags are only linked, not cascaded.
 */
@Entity
public class Parameter extends BaseEntity {
    /**
     * Domyślny separator komórek tablicy.
     */
    private static final char DEFAULT_ARRAY_SEPARATOR = ',';

    /**
     * Primary key drawn from the SEQ_PARAMETER sequence; it stays 0 until the entity is persisted.
     */
    @Id
    @SequenceGenerator(name = "parameter_id_generator", sequenceName = "SEQ_PARAMETER")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "parameter_id_generator")
    private int id;
    /**
     * kod (wykorzystywany przy wywolaniach np. JDBC, lub w dzialaniach symulacji itp.).
     */
    @Column
    @NotNull
    private String name;
    /**
     * etykieta/nazwa opisowa.
     */
    @Column
    @NotNull
    private String label;
    /**
     * dodatkowy komentarz.
     */
    @Column(length = 4000)
    private String description;
    /**
     * flaga archiwalności (zazwyczaj starsze wersje).
     */
    @Type(type = "numeric_boolean")
    private boolean archive;
    /**
     * Poziomy wejściowe (klucz główny parametru).
     */
    @OneToMany(mappedBy = "parameter", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("orderNo")
    @BatchSize(size = 20)
    private List<InputLevel> inputParameterLevels = new ArrayList<>();

    /**
     * Poziomy wyjściowe parametru.
     */
    @OneToMany(mappedBy = "parameter", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("orderNo")
    @BatchSize(size = 20)
    private List<OutputLevel> outputParameterLevels = new ArrayList<>();

    /**
     * Zawartość tablicy (wraz z kluczem głównym).
     */
    @OneToMany(mappedBy = "parameter", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JsonIgnore
    private Set<ParameterEntry> entries;
    /**
     * Tagi (kategorie).
     */
    @ManyToMany
    @BatchSize(size = 20)
    private Set<Tag> categories = new HashSet<>();
    /**
     * flaga oznaczajaca, czy pola tablicy moga byc nullowe.
     */
    @Type(type = "numeric_boolean")
    private boolean nullable;
    /**
     * czy parametr ma cachowac wartości.
     */
    @Type(type = "numeric_boolean")
    private boolean cacheable = true;
    /**
     * flaga unikalnosci wartosci w parametrze.
     */
    @Column(name = "distinct_flag")
    @Type(type = "numeric_boolean")
    private boolean distinct;
    /**
     * separator elementow w kolumnach tablicy.
     */
    private char arraySeparator = DEFAULT_ARRAY_SEPARATOR;
    /**
     * timestamp ostatniej modyfikacji parametru.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date lastUpdate = new Date();
    /**
     * Digest branch na którym są przypisane wartości.
     */
    @Column(length = 40)
    private String digest;
    /**
     * wsid sesji, do ktorej nalezy parametr.
     */
    private int workSessionId;
    /**
     * flaga określająca czy parametr jest wpisywany na gałęzi głównej, czy na sesyjnej.
     */
    @Type(type = "numeric_boolean")
    private boolean head;
    @Column(length = 100)
    private String sort;
    /**
     * wersja regionu definiującego parametr.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private RegionVersion regionVersion;

    /**
     * Parametr jest typu slave (parametr globalny zawsze jest tez typu slave).
     */
    @Type(type = "numeric_boolean")
    private boolean slave;
    /**
     * Nazwa parametru globalnego, na wartosciach ktorego oparte sa wartosci tego parametru.
     */
    @Column(length = 500)
    private String masterName;

    /**
     * Parametr pobiera dane z zewnętrznego źródła.
     */
    @Column(name = "external_source")
    @Type(type = "numeric_boolean")
    private boolean externalSource;

    /**
     * Zapytanie dla parametru danych z zewnętrznego źródła.
     * Zapytanie to jest wykonywane w pamięci.
     */
    @Lob
    @Column(name = "external_inmem_query", length = 1048576)
    private String externalInMemQuery;

    /**
     * Zapytanie dla parametru danych z zewnętrznego źródła.
     * Zapytanie to jest wykonywane na bazie danych.
     */
    @Lob
    @Column(name = "external_nonmem_query", length = 1048576)
    private String externalNonMemQuery;

    /**
     * Nazwa źródła danych.
     */
    @Column(name = "external_datasource")
    private String externalDataSource;

    /**
     * Automatic refresh flag.
     */
    @Column(name = "auto_refresh")
    @Type(type = "numeric_boolean")
    private boolean autoRefresh;

    /**
     * Definicja wyrażenia, określającego kiedy wykonać zapytanie.
     */
    @Column(name = "auto_refresh_period", length = 20)
    private String autoRefreshPeriod;

    /**
     * Parametr słownikowy może mieć tylko poziom wyjściowy.
     */
    @Type(type = "numeric_boolean")
    private boolean dictionary;


    /**
     * Dodaje poziomy wejściowe i przelicza kolejność poziomów -- kolekcja musi być modyfikowalna.
     * Niedozwolone dla parametru słownikowego.
     *
     * @param levels do dodania
     */
    public void addInputLevel(InputLevel... levels) {

        // The check runs before any level is linked, so a dictionary parameter rejects every
        // varargs call, even one with no levels.
        if (dictionary) {
            throw new OblevikRuntimeException("Action forbidden for dictionary");
        }

        // Each level gets its back-reference first; the collection is mapped by the level's
        // parameter field, so JPA stores the link from the level, not from this list.
        for (InputLevel parameterLevel : levels) {
            parameterLevel.setParameter(this);
            inputParameterLevels.add(parameterLevel);
        }

        // Renumbers inputs and outputs together, so adding inputs shifts the orderNo of every
        // output level by the number added.
        setupLevelOrdering();
    }

    /**
     * Dodaje poziomy wyjściowe i przelicza kolejność poziomów -- kolekcja musi być modyfikowalna.
     * Parametr słownikowy, który ma już poziomy, nie przyjmuje kolejnych.
     *
     * @param levels do dodania
     */
    public void addOutputLevel(OutputLevel... levels) {
        // The count is checked once, before adding, so a dictionary with no levels accepts any
        // number of outputs in a single call but nothing afterwards; getLevelCount counts inputs
        // too.
        if (dictionary && getLevelCount() > 0) {
            throw new OblevikRuntimeException("Action forbidden for dictionary");
        }

        for (OutputLevel parameterLevel : levels) {
            parameterLevel.setParameter(this);
            outputParameterLevels.add(parameterLevel);
        }

        // Same global renumbering as for inputs, so outputs always follow the inputs.
        setupLevelOrdering();
    }

    /**
     * Przeliczenie poziomów na podstawie kolejności ich występowania.
     */
    public void setupLevelOrdering() {
        // The union list is a fresh list with inputs first and outputs after, in the order of the
        // two backing lists.
        List<ParameterLevel> levels = getAllParameterLevels();
        for (int i = 0; i < levels.size(); i++) {
            // Example: two inputs and one output get orderNo 0, 1 and 2; after one more input is
            // added and this runs again, the output becomes 3.
            levels.get(i).setOrderNo(i);
        }
    }

    /**
     * Zwraca liczbę poziomów parametru.
     *
     * @return liczba poziomów parametru.
     */
    @JsonIgnore
    @Transient
    public int getLevelCount() {
        // Expects both lists to be non-null; used by the dictionary check in addOutputLevel and by
        // toString.
        return inputParameterLevels.size() + outputParameterLevels.size();
    }

    /**
     * Dodaje wpis danych do parametru.
     *
     * @param e nowy wpis
     */
    public void addEntry(ParameterEntry e) {
        // entries has no initializer, so on a new object the set is created here on first use.
        if (entries == null) {
            entries = new HashSet<>();
        }
        // Back-reference is set before insertion, because the set is the inverse side mapped by
        // the entry's parameter field.
        e.setParameter(this);
        // The digest is fixed from the values present now; changing levels later needs another
        // generateSha1 call.
        e.generateSha1();
        entries.add(e);

    }

    /**
     * Metoda zmieniająca nazwę oraz ustawiająca flagę archiwizacji.
     */
    public void archive() {
        // touch() also sets digest to null, and the lastUpdate it stores is the one used in the
        // archive name.
        touch();
        setArchive(true);
        // Example: a parameter named rate is renamed to _arch_, then the timestamp in
        // yyyyMMdd.HHmmss.SSS form, an underscore and rate.
        setName(createArchCode(getLastUpdate()));
    }

    /**
     * Dodaje poziom wejściowy.
     *
     * @param level level wejściowy
     */
    public void addInputLevel(InputLevel level) {
        // A call with a single InputLevel binds to this overload rather than the varargs one, so
        // it neither rejects dictionary parameters nor renumbers orderNo; a null list is replaced
        // by a LinkedList.
        if (inputParameterLevels == null) {
            inputParameterLevels = new LinkedList<>();
        }
        // No renumbering happens here, so the new level keeps whatever orderNo it had until
        // setupLevelOrdering runs.
        level.setParameter(this);
        inputParameterLevels.add(level);
    }

    /**
     * Dodaje poziom wyjściowy.
     *
     * @param level dodawany level wyjściowy
     */
    public void addOutputLevel(OutputLevel level) {
        // Like the single input overload, this one is chosen for exactly one argument, skips the
        // dictionary check and leaves orderNo untouched.
        if (outputParameterLevels == null) {
            outputParameterLevels = new LinkedList<>();
        }
        level.setParameter(this);
        outputParameterLevels.add(level);

    }

    /**
     * Zwraca wszystkie levele (wejściowe i wyjściowe).
     *
     * @return lista wszystkich poziomów
     */
    @JsonIgnore
    public List<ParameterLevel> getAllParameterLevels() {
        // ListUtils.union copies into a new list, so adding to or removing from the result does
        // not change this parameter; the level objects are shared, so calling setOrderNo on them
        // does.
        return ListUtils.union(inputParameterLevels, outputParameterLevels);
    }

    /**
     * Ustawia aktualny timestamp modyfikacji.
     */
    public void touch() {
        // Clears digest as a side effect, since the null is passed on to setDigest.
        touch(null);
    }

    /**
     * Ustawia aktualny timestamp modyfikacji.
     *
     * @param digest digest ustawiany po zmianie
     */
    public void touch(String digest) {
        // The new timestamp is derived by DateUtil.touch from the previous one, and the digest is
        // replaced even when the argument is null.
        lastUpdate = DateUtil.touch(lastUpdate);
        setDigest(digest);
    }

    /**
     * Dodaje kategorię.
     *
     * @param cat kategoria parametru
     */
    public void addCategory(Tag cat) {
        // Guards against a null set left by setCategories(null).
        if (categories == null) {
            categories = new HashSet<>();
        }
        categories.add(cat);
    }

    /**
     * These three accessors are null-safe views on the region version and return null when no
     * version is set.
     */
    public Integer getRegionVersionId() {
        return regionVersion != null ? regionVersion.getId() : null;
    }

    public String getRegionCode() {
        return regionVersion != null ? regionVersion.getRegionCode() : null;
    }

    public String getRegionVersionNumber() {
        return regionVersion != null ? regionVersion.getNumber() : null;
    }


    /**
     * Example: Parameter#12[rate, levels=3, lastUpdate=..., sessid=0, notnull, head, rv=ABC/2];
     * the archive, nocache, distinct, slave, ext source and refresh parts appear only when their
     * flag is set.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Parameter#").append(getId());
        sb.append('[').append(name);
        sb.append(", levels=").append(getLevelCount());
        sb.append(", lastUpdate=").append(DateUtil.printTimestamp(lastUpdate));
        sb.append(", sessid=").append(workSessionId);
        sb.append(nullable ? ", nullable" : ", notnull");
        if (archive) {
            sb.append(", archive");
        }
        if (!cacheable) {
            sb.append(", nocache");
        }
        if (distinct) {
            sb.append(", distinct");
        }
        if (slave) {
            sb.append(", slave, master=").append(masterName);
        }
        if (externalSource) {
            sb.append(", ext source=");
            // std is printed when the external-source flag is on but no data source name is set.
            sb.append(externalDataSource != null ? externalDataSource : "std");
        }
        if (autoRefresh) {
            sb.append(", refresh=").append(autoRefreshPeriod);
        }

        sb.append(head ? ", head" : ", session");
        if (regionVersion != null) {
            sb.append(", rv=").append(print(regionVersion));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Reads the current name at call time and prefixes it with the formatted timestamp.
     */
    private String createArchCode(Date timestamp) {
        String timeStr = dateToString(timestamp);
        return createArchCode(name, timeStr);
    }

    private String createArchCode(String originalCode, String timeStr) {
        return String.format("_arch_%s_%s", timeStr, originalCode);
    }

    private String dateToString(Date date) {
        // The pattern goes down to milliseconds, so two archive names for the same name differ
        // unless their timestamps share the same millisecond.
        return SimpleDateFormatPool.get("yyyyMMdd.HHmmss.SSS").format(date);
    }

    private String print(RegionVersion rv) {
        Region r = rv.getRegion();
        // Prints ? in place of the region code when the version has no region, e.g. ?/2.
        return (r != null ? r.getCode() : "?") + "/" + rv.getNumber();
    }

    /**
     * Changing the flag does not look at existing levels; the dictionary rules are checked only by
     * later varargs addInputLevel and addOutputLevel calls.
     */
    public void setDictionary(final boolean dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getLabel() {
        return this.label;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isArchive() {
        return this.archive;
    }

    /**
     * Returns the live mapped list; changes made through it update neither orderNo nor
     * back-references.
     */
    public List<InputLevel> getInputParameterLevels() {
        return this.inputParameterLevels;
    }

    public List<OutputLevel> getOutputParameterLevels() {
        return this.outputParameterLevels;
    }

    /**
     * May be null when no entry was ever added or set.
     */
    public Set<ParameterEntry> getEntries() {
        return this.entries;
    }

    public Set<Tag> getCategories() {
        return this.categories;
    }

    public boolean isNullable() {
        return this.nullable;
    }

    public boolean isCacheable() {
        return this.cacheable;
    }

    public boolean isDistinct() {
        return this.distinct;
    }

    public char getArraySeparator() {
        return this.arraySeparator;
    }

    public Date getLastUpdate() {
        return this.lastUpdate;
    }

    public String getDigest() {
        return this.digest;
    }

    public int getWorkSessionId() {
        return this.workSessionId;
    }

    public boolean isHead() {
        return this.head;
    }

    public String getSort() {
        return this.sort;
    }

    public RegionVersion getRegionVersion() {
        return this.regionVersion;
    }

    public boolean isSlave() {
        return this.slave;
    }

    public String getMasterName() {
        return this.masterName;
    }

    public boolean isExternalSource() {
        return this.externalSource;
    }

    public String getExternalInMemQuery() {
        return this.externalInMemQuery;
    }

    public String getExternalNonMemQuery() {
        return this.externalNonMemQuery;
    }

    public String getExternalDataSource() {
        return this.externalDataSource;
    }

    public boolean isAutoRefresh() {
        return this.autoRefresh;
    }

    public String getAutoRefreshPeriod() {
        return this.autoRefreshPeriod;
    }

    public boolean isDictionary() {
        return this.dictionary;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setArchive(final boolean archive) {
        this.archive = archive;
    }

    /**
     * Replaces the list as given: back-references and orderNo of the new levels are not adjusted,
     * and null is accepted.
     */
    public void setInputParameterLevels(final List<InputLevel> inputParameterLevels) {
        this.inputParameterLevels = inputParameterLevels;
    }

    public void setOutputParameterLevels(final List<OutputLevel> outputParameterLevels) {
        this.outputParameterLevels = outputParameterLevels;
    }

    @JsonIgnore
    public void setEntries(final Set<ParameterEntry> entries) {
        this.entries = entries;
    }

    public void setCategories(final Set<Tag> categories) {
        this.categories = categories;
    }

    public void setNullable(final boolean nullable) {
        this.nullable = nullable;
    }

    public void setCacheable(final boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void setDistinct(final boolean distinct) {
        this.distinct = distinct;
    }

    public void setArraySeparator(final char arraySeparator) {
        this.arraySeparator = arraySeparator;
    }

    public void setLastUpdate(final Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setDigest(final String digest) {
        this.digest = digest;
    }

    public void setWorkSessionId(final int workSessionId) {
        this.workSessionId = workSessionId;
    }

    public void setHead(final boolean head) {
        this.head = head;
    }

    public void setSort(final String sort) {
        this.sort = sort;
    }

    public void setRegionVersion(final RegionVersion regionVersion) {
        this.regionVersion = regionVersion;
    }

    public void setSlave(final boolean slave) {
        this.slave = slave;
    }

    public void setMasterName(final String masterName) {
        this.masterName = masterName;
    }

    public void setExternalSource(final boolean externalSource) {
        this.externalSource = externalSource;
    }

    public void setExternalInMemQuery(final String externalInMemQuery) {
        this.externalInMemQuery = externalInMemQuery;
    }

    public void setExternalNonMemQuery(final String externalNonMemQuery) {
        this.externalNonMemQuery = externalNonMemQuery;
    }

    public void setExternalDataSource(final String externalDataSource) {
        this.externalDataSource = externalDataSource;
    }

    public void setAutoRefresh(final boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setAutoRefreshPeriod(final String autoRefreshPeriod) {
        this.autoRefreshPeriod = autoRefreshPeriod;
    }
}
