/*
 * Builds named JDBC data sources from a comma-separated code list and per-code properties, and
 * exposes them read-only. Nothing is present until configure runs; it records the studio data
 * source, which serves any code with a blank url. close shuts only the data sources that configure
 * built, then empties the map. configure and close lock against each other; the read methods do
 * not.
 */
package pl.dormezo.hyperon.common.external;

import javax.sql.DataSource;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.utils.PropertyProvider;

/**
 * External data sources from the properties: oblevik.studio.external-datasources.codes lists the
 * codes, and each code reads oblevik.studio.external-datasources.CODE.url, .username, .password and
 * .driver-class-name.
 */
@Component
public class CoreExternalDataSourceProvider implements ExternalDataSourceProvider {

    private static final Logger log = LoggerFactory.getLogger(CoreExternalDataSourceProvider.class);
    private static final String PREFIX = "oblevik.studio.external-datasources.";

    /**
     * Keeps codes in the order listed; a code listed twice keeps its first position and its later
     * data source.
     */
    private final Map<String, DataSource> dataSources = new LinkedHashMap<>();
    private final PropertyProvider propertyProvider;
    private final String codes;
    private final boolean normalizeMatcherCells;
    private DataSource studioDataSource;

    public CoreExternalDataSourceProvider(PropertyProvider propertyProvider,
                                          @Value("${oblevik.studio.external-datasources.codes:}") String codes,
                                          @Value("${oblevik.studio.external-datasources.normalize-matcher-cells:false}") boolean normalizeMatcherCells) {
        this.propertyProvider = propertyProvider;
        this.codes = codes;
        this.normalizeMatcherCells = normalizeMatcherCells;
    }

    @Override
    public synchronized void configure(DataSource studioDataSource) {
        this.studioDataSource = studioDataSource;
        // split returns nothing for the empty default and skips empty tokens; each code is
        // trimmed, so "a, b" gives a and b.
        for (String code : StringUtils.split(codes, ',')) {
            code = code.trim();
            String url = getProp(code, "url");
            log.info("configuring external data source: {}", code);
            // A blank or unset url reuses the studio data source; otherwise a new one is built
            // from the code's properties, with unset ones passed as null.
            dataSources.put(code, StringUtils.isBlank(url) ? studioDataSource : DataSourceBuilder.create()
                    .url(url)
                    .username(getProp(code, "username"))
                    .password(getProp(code, "password"))
                    .driverClassName(getProp(code, "driver-class-name"))
                    .build());
        }
    }

    private String getProp(String code, String name) {
        return propertyProvider.getProperty(PREFIX + code + "." + name);
    }

    @Override
    public Map<String, DataSource> getDataSources() {
        return Collections.unmodifiableMap(dataSources);
    }

    public Collection<String> getDataSourceCodes() {
        return Collections.unmodifiableSet(dataSources.keySet());
    }

    @Override
    public boolean hasExternalDataSourceWith(String code) {
        return code != null && dataSources.containsKey(code);
    }

    @Override
    public boolean isNormalizeMatcherCells() {
        return normalizeMatcherCells;
    }

    @Override
    public synchronized void close() {
        for (Map.Entry<String, DataSource> e : dataSources.entrySet()) {
            // The identity check leaves the studio data source open, as it is shared; sources that
            // are not AutoCloseable are only dropped from the map.
            if (e.getValue() != studioDataSource && e.getValue() instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) e.getValue()).close();
                } catch (Exception ex) {
                    // Logged rather than rethrown, so the remaining sources still get closed.
                    log.warn("closing external data source {} failed", e.getKey(), ex);
                }
            }
        }
        // Emptied even after failures, so no code is reported until configure runs again.
        dataSources.clear();
    }
}
