/*
 * Turns the named bindings collected in the Binder base into a parameter source for
 * named-parameter JDBC queries.
 */
package pl.dormezo.mpp.mp.dao.util.binder;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Collects named parameters for a NamedParameterJdbcTemplate query.
 */
public class JdbcBinder extends Binder {

    public SqlParameterSource bind() {
        // Each binding is logged at trace level first.
        binding.forEach((name, value) -> log.trace("binding: {} = {}", name, value));
        return new MapSqlParameterSource(binding);
    }
}
