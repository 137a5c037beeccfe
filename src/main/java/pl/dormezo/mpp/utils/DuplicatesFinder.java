/*
 * Indexes a collection of beans by a key, taken from a caller's function or read reflectively from
 * a named bean property, into an immutable multimap built once at construction. Subclasses decide
 * which groups count as unique or duplicate, and the shared count sums those groups.
 */
package pl.dormezo.mpp.utils;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DuplicatesFinder<BEAN, KEY> {
    private final static Logger log = LoggerFactory.getLogger(DuplicatesFinder.class);    
    
    protected final ImmutableListMultimap<KEY, BEAN> keysToBeans;
    
    /**
     * Logs any reflection failure and rethrows it as IllegalArgumentException; the result is cast
     * unchecked, so a wrong PROP type fails only where the caller uses it.
     */
    public static <BEAN, PROP> PROP getValue(BEAN bean, String property) {
        try {
            return (PROP) PropertyUtils.getProperty(bean, property);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            String msg = MessageFormat.format("error reading property {0} from bean {1} of class {2}", 
                    property, 
                    bean, 
                    ClassUtils.getShortClassName(bean, "null"));            
            log.error(msg, e);
            throw new IllegalArgumentException(msg, e);
        }
    }
    
    private String property = null;

    public DuplicatesFinder(Collection<BEAN> beans, Function<BEAN, KEY> keyFunction) {
        keysToBeans = Multimaps.index(beans, keyFunction);
    }
    
    protected DuplicatesFinder(Collection<BEAN> beans, String property) {
        // Must come before indexing: getPropertyValue is already initialised here but reads
        // property on each call.
        this.property = property;
        keysToBeans = Multimaps.index(beans, getPropertyValue);
    }
    
    public abstract List<BEAN> getUniqueBeans();

    public abstract Map<KEY, List<BEAN>> getDuplicates();
    
    /**
     * Counts every bean in each duplicate group, first occurrences included, so groups of 2 and 3
     * give 5.
     */
    public int getDuplicatesCount() {
        int sum = 0;
        for (Collection<BEAN> bs : getDuplicates().values()) {
            sum += bs.size();
        }        
        return sum;
    }

    protected final static Predicate<Collection<?>> moreThanOne = new Predicate<Collection<?>>() {

        @Override
        public boolean apply(Collection<?> collection) {
            // Null-safe; empty and single-element groups are rejected.
            return Objects.nonNull(collection) && collection.size() > 1;
        }
    };

    protected final Function<BEAN, KEY> getPropertyValue = new Function<BEAN, KEY>() {
        @Override
        public KEY apply(BEAN input) {
            return getValue(input, property);
        }
    };
}
