/*
 * Persistent function definition with a name, a type, an eagerly loaded implementation, tag
 * categories and flags for the head copy versus the session copy and for archived state. archive()
 * stamps the entity via touch() and renames it with an _arch_ prefix built from the new timestamp.
 * toString assembles a one-line log summary that includes a truncated implementation.
 */
package pl.dormezo.mpp.domain.mp;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.helper.StrUtil;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Type;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.utils.DateUtil;

@Entity
@Table(name = "HYP_FUNCTION")
@Getter
@Setter
public class Function extends BaseEntity {

    @Id
    @SequenceGenerator(name = "function_id_generator", sequenceName = "SEQ_HYP_FUNCTION")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "function_id_generator")
    private int id;

    private String name;

    @Column(length = 30)
    private String type;

    /**
     * cascade ALL persists and removes the implementation together with the function;
     * optional=false means one must be set before saving.
     */
    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, optional = false)
    private FunctionImpl implementation;

    /**
     * Hibernate loads this collection for up to 20 functions in one query when several are
     * initialised.
     */
    @ManyToMany
    @BatchSize(size = 20)
    private Set<Tag> categories = new HashSet<>();

    /**
     * Set at construction, so a new entity already satisfies the not-null column.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date lastUpdate = new Date();

    /**
     * numeric_boolean stores the flag as 0 or 1.
     */
    @Type(type = "numeric_boolean")
    @Column
    private boolean archive;

    @Column
    private int workSessionId;

    @Type(type = "numeric_boolean")
    @Column
    private boolean head;

    @ManyToOne(fetch = FetchType.LAZY)
    private RegionVersion regionVersion;

    @Column(name = "log_level")
    @Enumerated(EnumType.STRING)
    private FunctionLogLevel logLevel;

    @Column
    private String description;

    /**
     * Replaces lastUpdate with whatever DateUtil.touch derives from the current value.
     */
    public void touch() {
        lastUpdate = DateUtil.touch(lastUpdate);
    }

    /**
     * touch() must run first so the name carries the updated lastUpdate; e.g. name calc becomes
     * _arch_, then the yyyyMMdd.HHmmss.SSS stamp, an underscore and calc.
     */
    public void archive() {
        touch();
        setArchive(true);
        setName(createArchCode(getLastUpdate()));
    }

    private String createArchCode(Date timestamp) {
        String timeStr = dateToString(timestamp);
        return createArchCode(name, timeStr);
    }

    private String createArchCode(String originalCode, String timeStr) {
        return String.format("_arch_%s_%s", timeStr, originalCode);
    }

    private String dateToString(Date date) {
        // Takes a formatter from SimpleDateFormatPool for this fixed pattern instead of building a
        // new SimpleDateFormat on each call.
        return SimpleDateFormatPool.get("yyyyMMdd.HHmmss.SSS").format(date);
    }

    /**
     * Returns null when no region version is linked, hence the Integer type.
     */
    public Integer getRegionVersionId() {
        return regionVersion != null ? regionVersion.getId() : null;
    }

    public void setRegionVersion(RegionVersion regionVersion) {
        this.regionVersion = regionVersion;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Function#").append(getId());
        sb.append("[name=").append(name);
        sb.append(", type=").append(type);
        sb.append(", lastUpdate=").append(DateUtil.printTimestamp(lastUpdate));
        sb.append(", sessid=").append(workSessionId);
        sb.append(", logLevel=").append(logLevel);
        // The head flag prints as head, otherwise as session; the implementation is appended only
        // when present, passed through StrUtil.trunc with limit 100.
        sb.append(head ? ", head" : ", session");
        if(archive) sb.append(", archive");
        if(implementation!=null)
            sb.append(", impl=").append(StrUtil.trunc(implementation.toString(), 100));
        sb.append(']');
        return sb.toString();
    }


}
