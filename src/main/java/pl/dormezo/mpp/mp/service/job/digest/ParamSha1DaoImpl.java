/*
 * JDBC access for the SHA-1 check job, over the data source bean named dataSource. It counts the
 * parameter entries that belong to non-archived parameters. It also writes computed SHA-1 codes
 * back to parameter entries in a single batch.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Component;

@Component
public class ParamSha1DaoImpl extends JdbcDaoSupport implements ParamSha1Dao {

    /**
     * Taken once from the registry; its parse is applied to query text that uses @ and $ markers
     * before the query runs.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    @Autowired
    public ParamSha1DaoImpl(@Qualifier("dataSource") DataSource dataSource) {
        setDataSource(dataSource);
    }

    /**
     * count all parameter entries (only in non archived parameters)
     *
     * @return count of entries
     */
    @Override
    public int countAllEntries() {
        String sql = dialect.parse(
                " select count(1) from @parameter p " +
                        "inner join @parameterentry pe on pe.parameter_id = p.id " +
                        "where p.$archive=false"
        );
        // Because of the inner join, a parameter with no entries adds nothing to the count, and
        // one with five entries adds five.
        return getJdbcTemplate().queryForObject(sql, Integer.class);
    }

    @Override
    public void updateSha1Values(final List<UpdateSha1Request> buffer) {
        // Returns before touching the database when the batch is empty.
        if (buffer.isEmpty()) {
            return;
        }

        String sql = "update parameterentry set sha1code = ? where id = ?";
        getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                // Called once for each index from 0 to getBatchSize minus one, so the batch has
                // one statement per request, in buffer order.
                UpdateSha1Request request = buffer.get(i);
                // Placeholder order follows the SQL: the SHA-1 code first, the entry id second.
                ps.setString(1, request.getSha1());
                ps.setInt(2, request.getParamEntryId());
            }

            @Override
            public int getBatchSize() {
                return buffer.size();
            }
        });
    }

}
