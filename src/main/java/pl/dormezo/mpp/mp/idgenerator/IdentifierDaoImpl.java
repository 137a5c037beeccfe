/*
 * Reads the next value of a named database sequence through Spring's JdbcTemplate. The SQL
 * statement comes from the dialect template obtained from DialectRegistry for the given sequence
 * name.
 */
package pl.dormezo.mpp.mp.idgenerator;

import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class IdentifierDaoImpl extends JdbcDaoSupport implements IdentifierDao {

    private static final Logger log = LoggerFactory.getLogger(IdentifierDaoImpl.class);

    private DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    IdentifierDaoImpl(DataSource dataSource) {
        setDataSource(dataSource);
    }

    @Override
    public int getUniqueId(String sequence) {
        log.trace("fetching sequence ({}) next value", sequence);
        // The result is unboxed to int, so a null query result would throw a NullPointerException
        // here.
        int id = getJdbcTemplate().queryForObject(dialect.selectFromSequence(sequence), Integer.class);
        log.trace("fetched sequence ({}) value: {}", sequence, id);

        return id;
    }
}
