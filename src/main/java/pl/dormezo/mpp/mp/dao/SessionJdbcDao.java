/*
 * Reads work-session data over plain JDBC. The SQL uses @ and $ markers and is passed through
 * dialect.parse before it runs. Several JdbcTemplate instances share one DataSource but differ in
 * tuning: one fetches a single row with an 8-second timeout for the max lastUpdate, one fetches
 * 1000 rows at a time for the published-elements listing, and a fresh one with a 15-second timeout
 * is built for each open-session lookup. Dialect helpers also read the code, operation and
 * end-date columns.
 */
package pl.dormezo.mpp.mp.dao;

import static java.lang.System.currentTimeMillis;
import static java.util.Objects.nonNull;
import static pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus.OPEN;

import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionElement;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionFilter;
import pl.dormezo.mpp.mp.dao.util.binder.JpaBinder;

@Component
public class SessionJdbcDao extends JdbcDaoSupport {

	private static final Logger log = LoggerFactory.getLogger(SessionJdbcDao.class);

	/**
	 * Applies to the inherited default template, where it is set in initTemplateConfig, and to the
	 * open-session lookup template.
	 */
	private static final int FETCH_SIZE = 100;

	private static final int MAX_UPDATE_QUERY_TIMEOUT_SECONDS = 8;

	private static final int LAST_UPDATES_OPEN_SESSION_QUERY_TIMEOUT_SECONDS = 15;

	/**
	 * Taken once per DAO instance from the registry; it both rewrites SQL and reads typed column
	 * values.
	 */
	private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

	private final MpHelper helper = new MpHelper();


	private final JdbcTemplate singularFetchTemplate;

	private final JdbcTemplate publishedElementsFindJdbcTemplate;


	@Autowired
	public SessionJdbcDao(@Qualifier("dataSource") DataSource dataSource) {
		// Must come first, because jdbc() builds each template from getDataSource(). In Spring,
		// this call also creates the inherited template and invokes initTemplateConfig.
		setDataSource(dataSource);
		this.singularFetchTemplate = jdbc(1, MAX_UPDATE_QUERY_TIMEOUT_SECONDS);
		this.publishedElementsFindJdbcTemplate = jdbc(1000);
	}

	/**
	 * The base query keeps only PUBLISHED sessions that have an end date. Each optional condition
	 * appends its SQL and, on the next line, adds its values to the binder, so conditions and
	 * values are added in the same order.
	 */
	public List<SimpleSessionElement> findPublishedElements(SimpleSessionFilter filter) {
		log.debug("enter findPublishedElements, filter={}", filter);
		long t = currentTimeMillis();


		// The query selects only this type, so the same type is stamped on every returned element
		// rather than read from the row.
		MpElementType type = filter.getType();

		JpaBinder binder = new JpaBinder();


		String sql =
				" select wse.elementid, wse.$code, wse.operation, wse.regionversionid_id, ws.id, ws.username, ws.enddate from @worksessionelement wse "
						+ "  inner join @worksession ws on wse.worksession_id = ws.id "
						+ "where wse.$type = ? "
						+ "  and ws.$status = 'PUBLISHED'   "
						+ " and ws.enddate is not null";


		binder.set("type", type.name());


		// Usernames compare case-insensitively: the column is lowered in SQL and the filter's
		// names are bound lowercase.
		if (filter.hasPlusUsers()) {
			sql += " and lower(ws.username) in (" + helper.createInListPattern(filter.getPlusUsers().size()) + ")";
			binder.setLowercase("with.users", filter.getPlusUsers());
		}

		if (filter.hasMinusUsers()) {
			sql += " and lower(ws.username) not in (" + helper.createInListPattern(filter.getMinusUsers().size()) + ")";
			binder.setLowercase("without.users", filter.getMinusUsers());
		}

		// Both date bounds are inclusive and apply to the session end date, not to element dates.
		if (filter.getDateFrom() != null) {
			sql += " and ws.enddate >= ?";
			binder.set("date1", filter.getDateFrom());
		}

		if (filter.getDateTo() != null) {
			sql += " and ws.enddate <= ?";
			binder.set("date2", filter.getDateTo());
		}


		sql = dialect.parse(sql);

		List<SimpleSessionElement> result = publishedElementsFindJdbcTemplate.query(sql, binder.args(), (rs, rowNum) -> {
			int eid = rs.getInt("elementid");
			// Read through the dialect because the select named this column with the $ marker.
			String code = dialect.getString(rs, "code");
			MpOperation op = dialect.getEnum(rs, "operation", MpOperation.class);
			int rvid = rs.getInt("regionversionid_id");
			int sid = rs.getInt("id");
			String user = rs.getString("username");
			Date end = dialect.getDate(rs, "enddate");

			return new SimpleSessionElement(sid, code, eid, type, op, rvid).withPublicationDate(end).withUser(user);
		});

		// The elapsed time is logged in milliseconds.
		log.debug("leave findPublishedElements, size={}, time={}", result.size(), currentTimeMillis() - t);

		return result;
	}

	public Date getMaxLastUpdate() {
		// The maximum is taken over all sessions, whatever their status; an empty table yields
		// null.
		return singularFetchTemplate.queryForObject(dialect.parse("select max(lastUpdate) from @WorkSession"), Date.class);
	}


	/**
	 * A template of its own gets a 15-second timeout for this query only. The finally block
	 * puts it back to 0, meaning no limit.
	 */
	public Map<Integer, Long> getLastUpdatesForOpenSessions() {
		Map<Integer, Long> map = new HashMap<>();
		// A new template on each call, so setting the timeout does not touch the shared templates.
		JdbcTemplate jdbcTemplate = jdbc(FETCH_SIZE);
		try {
			jdbcTemplate.setQueryTimeout(LAST_UPDATES_OPEN_SESSION_QUERY_TIMEOUT_SECONDS);

			// The status literal comes from the OPEN enum constant's name, not from caller input.
			jdbcTemplate.query(dialect.parse(" select id, lastupdate from @WorkSession where status = '" + OPEN.name() + "'"),
					(RowCallbackHandler) rs -> {
						int sid = rs.getInt("id");
						Timestamp lastupdate = rs.getTimestamp("lastupdate");
						// A null lastupdate is stored as 0 rather than skipped, so each open
						// session gets an entry.
						map.put(sid, getTime(lastupdate));
					});
		} finally {
			jdbcTemplate.setQueryTimeout(0);
		}
		return map;
	}

	private long getTime(Timestamp ts) {
		return ts != null ? ts.getTime() : 0L;
	}


	/**
	 * JdbcDaoSupport calls this after building its own template, giving that template a fetch size
	 * of 100.
	 */
	@Override
	protected void initTemplateConfig() {
		JdbcTemplate jdbcTemplate = getJdbcTemplate();
		jdbcTemplate.setFetchSize(FETCH_SIZE);
	}


	private JdbcTemplate jdbc(int fetchSize) {
		return jdbc(fetchSize, null);
	}

	/**
	 * A null timeout leaves the JdbcTemplate default in place, which applies no explicit query
	 * timeout.
	 */
	private JdbcTemplate jdbc(int fetchSize, Integer queryTimeout) {
		JdbcTemplate jt = new JdbcTemplate(getDataSource());
		jt.setFetchSize(fetchSize);
		if (nonNull(queryTimeout)) {
			jt.setQueryTimeout(queryTimeout);
		}
		return jt;
	}

}
