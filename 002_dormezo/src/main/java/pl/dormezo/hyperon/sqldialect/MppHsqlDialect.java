package pl.dormezo.hyperon.sqldialect;

import java.sql.Types;

import org.hibernate.dialect.HSQLDialect;

public class MppHsqlDialect extends HSQLDialect {
    @Override
    protected String columnType( int sqlTypeCode ) {
        // CLOB columns get the plain "clob" type. Every other type goes to HSQLDialect.
        if ( sqlTypeCode == Types.CLOB) {
            return "clob";
        }
        return super.columnType( sqlTypeCode );
    }
}
