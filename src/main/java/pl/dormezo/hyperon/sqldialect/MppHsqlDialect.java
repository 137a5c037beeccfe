/*
 * Extends Hibernate's HSQL dialect so that CLOB columns use the type name clob.
 */
package pl.dormezo.hyperon.sqldialect;

import java.sql.Types;

import org.hibernate.dialect.HSQLDialect;

public class MppHsqlDialect extends HSQLDialect {
    public MppHsqlDialect() {
        registerColumnType( Types.CLOB, "clob" );
    }
}
