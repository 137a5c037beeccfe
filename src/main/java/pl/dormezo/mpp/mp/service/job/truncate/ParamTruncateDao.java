/*
 * Performs the database work behind ParamRemover. It reads archived parameters older than a cutoff
 * and passes a parameter's entries to a callback. It deletes entries one page at a time, and
 * deletes a parameter together with its category and level links. Plain JDBC runs through the data
 * source bean named dataSource, while entry work goes through ParameterEntryRepository.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.service.IntegerProgressListener;

@Component
public class ParamTruncateDao extends JdbcDaoSupport {

    private static final Logger log = LoggerFactory.getLogger(ParamTruncateDao.class);

    private static final String NULL_JDBC_TEMPLATE_EXCEPTION_MESSAGE = "jdbcTemplate is required";

    private final DialectTemplate dialect;
    private final ParameterEntryRepository parameterEntryRepository;

    @Autowired
    public ParamTruncateDao(@Qualifier("dataSource") DataSource dataSource, ParameterEntryRepository parameterEntryRepository) {
        this.dialect = DialectRegistry.getDialectTemplate();
        setDataSource(dataSource);
        this.parameterEntryRepository = parameterEntryRepository;
    }

    void removeParamExternalEntries(ParameterDto parameter, IntegerProgressListener.ProgressNotifier progressNotifier, IAfterReadRowsAction doAction) {
        // Hands the read to the repository together with the notifier and doAction; the external
        // deletes themselves happen inside doAction.
        parameterEntryRepository.readRows(parameter, null, progressNotifier, doAction, true);
    }

    int removeParamEntries(int pid, int count) {
        // Always reads the first page: the rows deleted by one call are gone, so the next call's
        // first page holds the next ones. PageRequest.of rejects a count below one with
        // IllegalArgumentException.
        int firstOnlyPage = 0;
        List toDelete = parameterEntryRepository.findByParameterId(pid, PageRequest.of(firstOnlyPage, count));
        parameterEntryRepository.deleteAll(toDelete);
        return toDelete.size();
    }

    List<ParameterDto> findArchiveParams(Date maxLastUpdate) {
        String sql = createQueryForFindArchiveParams();
        // The cutoff binds to the single placeholder; each row becomes a DTO carrying only id,
        // code and last update.
        return getTemplateForJdbc().query(sql, (RowMapper<ParameterDto>) (rs, rowNum) -> getParameterDto(rs), maxLastUpdate);
    }

    private String createQueryForFindArchiveParams() {
        // Only archived parameters updated strictly before the cutoff qualify, newest first.
        return dialect.parse("select id, $name, lastupdate from @parameter " +
                " where $archive = 1 and lastupdate < ? order by lastupdate desc");
    }

    private ParameterDto getParameterDto(ResultSet rs) throws SQLException {
        // Columns are read by position, matching the select list: id, then name, then lastupdate.
        int pid = rs.getInt(1);
        String code = rs.getString(2);
        Date lastUpdate = rs.getTimestamp(3);
        return toDto(pid, code, lastUpdate);
    }

    private ParameterDto toDto(int pid, String code, Date lastUpdate) {
        ParameterDto p = new ParameterDto();
        p.setId(pid);
        p.setCode(code);
        p.setLastUpdate(lastUpdate);
        return p;
    }

    void removeEmptyParameter(int pid) {
        // Rows that link to the parameter go first and the parameter row goes last. Level rows are
        // removed whether the id appears in parameter_id_in or in parameter_id_out.
        deleteParameterCategories(pid);
        deleteParameterLevels(pid);
        deleteParameter(pid);
    }

    private void deleteParameterCategories(int pid) {
        String sql = "delete from parameter_category where parameters_id = ?";
        int deletedElements = getTemplateForJdbc().update(sql, pid);
        log.debug("deleted parameter tags: {}", deletedElements);
    }

    private void deleteParameterLevels(int pid) {
        String sql = "delete from parameterlevel where parameter_id_in = ? or parameter_id_out = ?";
        int deletedElements = getTemplateForJdbc().update(sql, pid, pid);
        log.debug("deleted parameter levels: {}", deletedElements);
    }

    private void deleteParameter(int pid) {
        String sql = "delete from parameter where id = ?";
        int deletedElements = getTemplateForJdbc().update(sql, pid);
        log.debug("deleted parameter: {}", deletedElements);
    }


    private JdbcTemplate getTemplateForJdbc() {
        // Throws IllegalArgumentException when no template has been set, rather than letting the
        // query calls fail on null.
        return Optional.ofNullable(getJdbcTemplate()).orElseThrow(() -> new IllegalArgumentException(NULL_JDBC_TEMPLATE_EXCEPTION_MESSAGE));
    }
}
