/*
 * Hibernate physical naming strategy that leaves catalog, schema and sequence names unchanged and
 * passes table and column names through the dialect currently returned by DialectRegistry. Table
 * and column mapping share one pattern: ask the dialect for a replacement, and only when its text
 * differs build a new Identifier that keeps the original quoting flag and log the change at info
 * level.
 */
package pl.dormezo.mpp.sqldialect;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.OblevikDialect;

public class HyperonPhysicalNamingStrategy implements PhysicalNamingStrategy {
    private static final Logger log = LoggerFactory.getLogger(HyperonPhysicalNamingStrategy.class);

    public Identifier toPhysicalCatalogName(Identifier name, JdbcEnvironment jdbcEnvironment) {
        return name;
    }

    public Identifier toPhysicalSchemaName(Identifier name, JdbcEnvironment jdbcEnvironment) {
        return name;
    }

    public Identifier toPhysicalTableName(Identifier name, JdbcEnvironment jdbcEnvironment) {
        String table = name.getText();
        String alias = dialect().table(table);
        // The equals check keeps the original Identifier object whenever the dialect returns the
        // same text, so unchanged names are neither rebuilt nor logged.
        if (!alias.equals(table)) {
            log.info("dialect: modified table name [{}] -> [{}]", table, alias);
            name=Identifier.toIdentifier(alias,name.isQuoted());
        }

        return name;
    }

    public Identifier toPhysicalSequenceName(Identifier name, JdbcEnvironment jdbcEnvironment) {
        return name;
    }

    public Identifier toPhysicalColumnName(Identifier name, JdbcEnvironment jdbcEnvironment) {
        String column = name.getText();
        String alias = dialect().column(column);
        if (!alias.equals(column)) {
            log.info("dialect: modified column name [{}] -> [{}]", column, alias);
            name=Identifier.toIdentifier(alias, name.isQuoted());
        }

        return name;
    }

    /**
     * Asks the registry on every call rather than caching the dialect, so each table or column
     * lookup uses whatever the registry returns at that moment.
     */
    private OblevikDialect dialect() {
        return DialectRegistry.getDialect();
    }

}
