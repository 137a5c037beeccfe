/*
 * Boots the whole application under the "test" profile and lays down one linked set of rows. The
 * set holds a region and its version, linked to user admin, and a parameter with one input level,
 * one output level and one entry. It also holds a rhino function with one argument and a published
 * work session with a CREATE element. The tests call the DAO, repository and loader methods and
 * check what each returns against those rows. Apart from the setup, only the function test is
 * transactional, so the others commit what they change to the shared database. Later assertions
 * read back earlier writes, for example the digest set, cleared and then the sha1 replaced.
 */
package pl.dormezo.mpp.mp.dao;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.cache.users.UserJdbcDao;
import pl.dormezo.mpp.dao.region.UserVersionCustomDao;
import pl.dormezo.mpp.domain.mp.ExternalStorage;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionElement;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionFilter;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageRepository;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageSearchDao;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.dao.parameter.level.ParameterLevelRepository;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1Dao;
import pl.dormezo.mpp.mp.service.job.digest.UpdateSha1Request;
import pl.dormezo.mpp.mp.watcher.MppStartupLoader;

/**
 * The given SQL of the JDBC and native-SQL DAOs (LoaderJdbcDao through the startup loader) runs against schema.sql, on rows laid down here and the fresh-install rows.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class JdbcDaosTest {

    /**
     * One id is used as the primary key in every table and as each foreign key between them, so
     * the single value ties the chain together; the output level takes ID + 1 because both levels
     * share ParameterLevel.
     */
    private static final int ID = 7_300_001;
    /**
     * Used both as the parameter's name and as the code of the work session element, which the
     * session test matches.
     */
    private static final String CODE = "jdbc.dao.param";

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private MppStartupLoader loader;
    @Autowired
    private ParamDao params;
    @Autowired
    private ParameterLevelRepository levels;
    @Autowired
    private FunctionRepository functions;
    @Autowired
    private ParameterJdbcDao entries;
    @Autowired
    private ParamSha1Dao sha1;
    @Autowired
    private ParamCacheManager cache;
    @Autowired
    private SessionJdbcDao sessions;
    @Autowired
    private UserVersionCustomDao versions;
    @Autowired
    private UserJdbcDao users;
    @Autowired
    private ExternalStorageRepository storage;
    @Autowired
    private ExternalStorageSearchDao storageSearch;

    @BeforeEach
    void rows() {
        // The rows are inserted only when the parameter row is absent, so committed rows from an
        // earlier test are reused rather than inserted twice under the same primary keys.
        if (jdbc.queryForObject("select count(*) from Parameter where id = ?", Integer.class, ID) > 0) {
            return;
        }
        // One timestamp fills every date column, so the session's start, end and lastUpdate all
        // fall inside the date range the session test filters on.
        Date now = new Date();
        jdbc.update("insert into Region (id, archive, code, profile_code) values (?, 0, ?, 'DEFAULT')", ID, "JDBC_REGION");
        jdbc.update("insert into RegionVersion (id, active, archive, createdDate, editionDisable, lastUpdate, versionNumber, region_id) "
                + "values (?, 1, 0, ?, 0, ?, '1', ?)", ID, now, now, ID);
        // Links the region version to user admin; getUserRegionVersions("admin") and
        // getUserRegionVersions(ID) later find exactly this row.
        jdbc.update("insert into UserRegionVersion (id, userName, regionVersion_id) values (?, 'admin', ?)", ID, ID);
        // With archive 0 and head 1, the test expects countActiveByCode(CODE) to return exactly 1;
        // lastUpdate is set so the digest and last-update queries have a value to read.
        jdbc.update("insert into Parameter (id, archive, arraySeparator, auto_refresh, cacheable, dictionary, distinct_flag, external_source, head, label, "
                + "lastUpdate, name, nullable, slave, workSessionId, regionVersion_id) values (?, 0, ',', 0, 1, 0, 0, 0, 1, 'label', ?, ?, 0, 0, 0, ?)", ID, now, CODE, ID);
        // levelType separates input from output. The input row points to the parameter through
        // parameter_id_in and the output row through parameter_id_out, which gives the loader's
        // counts of 1 and 1 and the two levels per parameter.
        jdbc.update("insert into ParameterLevel (levelType, id, code, label, orderNo, type, reverse_matcher, union_flag, parameter_id_in) values ('input', ?, 'in', 'in', 0, 'string', 0, 0, ?)", ID, ID);
        jdbc.update("insert into ParameterLevel (levelType, id, code, label, orderNo, type, ARRAY_FLAG, EXTERNAL_FLAG, parameter_id_out) values ('output', ?, 'out', 'out', 0, 'string', 0, 0, ?)", ID + 1, ID);
        // The entry starts with sha1Code 'sha'; the parameter test replaces it with 'sha2' and
        // expects that to be the only value afterwards.
        jdbc.update("insert into ParameterEntry (id, level1, level2, sha1Code, parameter_id) values (?, 'a', 'b', 'sha', ?)", ID, ID);
        // The function spans three tables: the implementation, its one formal argument pointing to
        // it through function_id, and the HYP_FUNCTION head pointing to it through
        // implementation_id.
        jdbc.update("insert into FunctionImpl (TYPE, id, body, args) values ('rhino', ?, 'return 1;', '')", ID);
        jdbc.update("insert into FunctionFormalArgument (id, datatype, name, function_id, orderColumn) values (?, 'STRING', 'arg', ?, 0)", ID, ID);
        jdbc.update("insert into HYP_FUNCTION (id, archive, head, lastUpdate, name, type, workSessionId, implementation_id) "
                + "values (?, 0, 1, ?, 'jdbc.dao.fun', 'rhino', 0, ?)", ID, now, ID);
        // The status is PUBLISHED, so findPublishedElements returns this session's element and
        // getLastUpdatesForOpenSessions must leave out its id.
        jdbc.update("insert into WorkSession (id, endDate, lastUpdate, remoteSession, startDate, status, userName) values (?, ?, ?, 0, ?, 'PUBLISHED', 'admin')",
                ID, now, now, now);
        jdbc.update("insert into WorkSessionElement (id, code, createDate, elementId, operation, operationDate, type, workSession_id) "
                + "values (?, ?, ?, ?, 'CREATE', ?, 'PARAMETER', ?)", ID, CODE, now, ID, now, ID);
    }

    @Test
    void loaderAndParameterQueries() {
        List<ParameterDto> all = loader.loadAllParameters();
        // loadAllParameters returns every parameter in the schema, including fresh-install ones,
        // so the test picks its own by id; orElseThrow fails the test if the row was not loaded.
        ParameterDto p = all.stream().filter(x -> x.getId() == ID).findFirst().orElseThrow();
        assertThat(p.getCode()).isEqualTo(CODE);
        assertThat(p.getInputLevelCount()).isEqualTo(1);
        assertThat(p.getOutputLevelCount()).isEqualTo(1);
        assertThat(p.getRegion().getCode()).isEqualTo("JDBC_REGION");
        assertThat(params.getAll()).extracting(ParameterDto::getId).contains(ID);
        assertThat(levels.getAllLevels().get(ID)).hasSize(2);
        // Asking for ID together with -1, an id no row has, still returns both levels under ID, so
        // an unknown id does not disturb the others.
        assertThat(levels.getLevels(List.of(ID, -1), 1).get(ID)).hasSize(2);
        assertThat(params.countActiveByCode(CODE)).isEqualTo(1);
        assertThat(params.countActiveByCodeIncludingSession(CODE, ID)).isEqualTo(1);
        assertThat(params.getAllLastUpdates()).isNotEmpty();
        // The order matters: updateDigest writes "digest", which getParamSha1Info reads back, and
        // markParameterAsModified must come after it because it is expected to clear the digest to
        // null.
        assertThat(params.updateDigest(ID, "digest")).isTrue();
        assertThat(entries.getParamSha1Info(ID).getDigest()).isEqualTo("digest");
        params.setLastUpdateInParameterWithGivenId(ID);
        assertThat(params.getMaxLastUpdate()).isNotNull();
        assertThat(entries.markParameterAsModified(ID)).isTrue();
        assertThat(entries.getParamSha1Info(ID).getDigest()).isNull();

        assertThat(sha1.countAllEntries()).isPositive();
        // Replaces the entry's sha1 in a batch; containsExactly then proves 'sha' is gone and no
        // second value was added.
        sha1.updateSha1Values(List.of(new UpdateSha1Request(ID, "sha2")));
        assertThat(entries.getAllEntrySha1ForParameter(ID)).containsExactly("sha2");
        // Puts the loaded DTOs into the parameter cache before the full entries are read.
        cache.putAll(all);
        List<String> read = new ArrayList<>();
        // readFullEntries hands its rows to the callback as collections; each row becomes
        // "pid:sha1", so the expected text is "7300001:sha2".
        entries.readFullEntries(rows -> rows.forEach(e -> read.add(e.getPid() + ":" + e.getSha1Code())));
        assertThat(read).contains(ID + ":sha2");
    }

    /**
     * Runs in a test transaction that is rolled back, so the lastUpdate change made to the
     * function at the end is not kept.
     */
    @Test
    @Transactional
    void functionQueries() {
        FunctionDto f = loader.loadAllFunctions().stream().filter(x -> x.getId() == ID).findFirst().orElseThrow();
        assertThat(f.getName()).isEqualTo("jdbc.dao.fun");
        assertThat(functions.getCount()).isPositive();
        assertThat(functions.getMaxLastUpdate()).isNotNull();
        assertThat(functions.getAllLastUpdates()).isNotEmpty();
        assertThat(functions.countActiveByCode("jdbc.dao.fun")).isEqualTo(1);
        // A code with no function gives zero even when the session id is given.
        assertThat(functions.countActiveByCodeIncludingSession("no.such.fun", ID)).isZero();
        // The name is passed in upper case while the row holds lower case, so a match shows the
        // lookup ignores case; the second argument is null.
        assertThat(functions.findNameCaseInsensitive("JDBC.DAO.FUN", null)).isPresent();
        functions.setLastUpdateInFunctionWithGivenId(Set.of(ID));
    }

    @Test
    void sessionRegionAndUserQueries() {
        // The included user is "ADMIN" while the session row holds 'admin', so the match is
        // expected to ignore case. "nobody" excludes nothing here, and the range from the epoch to
        // now covers the session's dates.
        List<SimpleSessionElement> published = sessions.findPublishedElements(new SimpleSessionFilter(MpElementType.PARAMETER)
                .withPlusUsers(Set.of("ADMIN")).withMinusUsers(Set.of("nobody")).withDateFrom(new Date(0)).withDateTo(new Date()));
        assertThat(published).anyMatch(e -> e.getSid() == ID && e.getOperation() == MpOperation.CREATE && CODE.equals(e.getElementCode()));
        assertThat(sessions.getMaxLastUpdate()).isNotNull();
        assertThat(sessions.getLastUpdatesForOpenSessions()).doesNotContainKey(ID);

        assertThat(versions.getAllRegionVersions()).anyMatch(v -> v.getId() == ID && "JDBC_REGION".equals(v.getRegionCode()));
        assertThat(versions.getUserRegionVersions()).anyMatch(v -> "admin".equals(v.getUser()));
        assertThat(versions.getUserRegionVersions("admin")).anyMatch(v -> v.getVersionData().getId() == ID);
        assertThat(versions.getUserRegionVersions(ID)).hasSize(1);

        // Admin's rights and preferences come from the fresh-install rows, not from the setup;
        // getUserPreferences fills the preferences into the entry it is given.
        UserCacheEntry admin = users.getUserRights("admin");
        assertThat(admin.getRights()).contains("MPP_ACCESS", "SYSCONFIG_USERS_W");
        users.getUserPreferences(admin);
        assertThat(admin.getPreferences()).containsEntry("DOMAIN_PROFILE", "DEFAULT");
        assertThat(users.getLastUpdate()).isNotNull();
    }

    @Test
    void externalStorageRoundTrip() {
        ExternalStorage es = new ExternalStorage("jdbc-dao-external-value");
        // persist assigns the id used below; a reference to the stored value is '@' followed by
        // that id, as findReferencesByValueLike returns it.
        storage.persist(es);
        assertThat(storageSearch.findValues(List.of(es.getId()))).containsEntry(es.getId(), "jdbc-dao-external-value");
        assertThat(storageSearch.findReferencesByValueLike("jdbc-dao-external", 10)).containsExactly("@" + es.getId());
        // After delete, findValues is expected to return an empty map for the same id.
        storage.delete(List.of(es.getId()));
        assertThat(storageSearch.findValues(List.of(es.getId()))).isEmpty();
    }
}
