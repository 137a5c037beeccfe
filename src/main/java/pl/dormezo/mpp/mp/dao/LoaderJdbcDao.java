/*
 * Loads every non-archived function and parameter from the database as DTOs. getAllFunctions and
 * getAllParameters first gather lookup data: regions, region versions and tags through the JPA
 * DAOs and converters, plus id-keyed multimaps of formal arguments or parameter levels and of tag
 * links. One main query over the live rows then maps each row and attaches the matching lookup
 * objects by id, so these maps must be complete before that query runs. Every SQL string goes
 * through the dialect template's parse first. The bulk queries each use a fresh JdbcTemplate with
 * its own fetch size.
 */
package pl.dormezo.mpp.mp.dao;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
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
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.region.RegionDao;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.dao.tag.TagManagementDao;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.dao.parameter.level.ParameterLevelRepository;
import pl.dormezo.mpp.mp.service.converter.RegionConverter;
import pl.dormezo.mpp.mp.service.converter.RegionVersionConverter;
import pl.dormezo.mpp.mp.service.converter.TagConverter;

/**
 * Read-only DAO for loading dictionary
 */
@Component
public class LoaderJdbcDao extends JdbcDaoSupport {
    final static private Logger log= LoggerFactory.getLogger(LoaderJdbcDao.class);
    /**
     * Fetch size for the inherited template from getJdbcTemplate(), which the tag-link queries
     * use; the bulk queries set their own size through jdbc(int).
     */
    private static final int FETCH_SIZE=200;

    /**
     * Taken from the registry once per instance and used both to rewrite SQL and to read typed
     * column values.
     */
    private final DialectTemplate dialect= DialectRegistry.getDialectTemplate();
    private final RegionConverter regionConverter = new RegionConverter();
    private final RegionVersionConverter regionVersionConverter = new RegionVersionConverter();
    private final TagConverter tagConverter = new TagConverter();


    private final RegionVersionDao regionVersionDao;
    private final RegionDao regionDao;
    private final TagManagementDao tagManagementDao;

    private final ParameterLevelRepository parameterLevelRepository;

    @Autowired
    public LoaderJdbcDao(@Qualifier("dataSource") DataSource dataSource, RegionVersionDao regionVersionDao, RegionDao regionDao, TagManagementDao tagManagementDao, ParameterLevelRepository parameterLevelRepository) {
        // JdbcDaoSupport builds its JdbcTemplate when the data source is set and then calls
        // initTemplateConfig, so FETCH_SIZE is applied during construction.
        setDataSource(dataSource);
        this.regionVersionDao = regionVersionDao;
        this.regionDao = regionDao;
        this.tagManagementDao = tagManagementDao;
        this.parameterLevelRepository = parameterLevelRepository;
    }

    protected void initTemplateConfig() {
        this.getJdbcTemplate().setFetchSize(FETCH_SIZE);
    }

    /**
     * Keyed by DTO id, so the row mappers can resolve a regionversion_id column directly.
     */
    public Map<Integer,RegionVersionDto> getAllRegionVersions() {
        Map<Integer,RegionVersionDto> map = new HashMap<>();
        Iterable<RegionVersion> regionVersions = regionVersionDao.findAll();
        for (RegionVersion rv: regionVersions) {
            RegionVersionDto dto = regionVersionConverter.toDto(rv);
            map.put(dto.getId(), dto);
        }
        return map;
    }

    public Map<Integer,RegionDto> getAllRegions() {
        Map<Integer, RegionDto> map = new HashMap<>();
        Iterable<Region> regions = regionDao.findAll();

        for (Region region : regions) {
            RegionDto dto = regionConverter.toDto(region);
            map.put(dto.getId(), dto);
        }
        return map;
    }

    /**
     * Both tag-link loaders call this, so each of them reads all tags again.
     */
    private Map<Integer,TagDto> getAllCategories() {
        Map<Integer,TagDto> map = new HashMap<>();
        Iterable<Tag> tags = tagManagementDao.findAll();

        for (Tag tag : tags) {
            TagDto dto = tagConverter.toDto(tag);
            map.put(dto.getId(), dto);
        }
        return map;
    }

    /**
     * The lookups are built first because the row mapper in getAllLiveFunctions reads them for
     * every row.
     */
    public List<FunctionDto> getAllFunctions() {
        Map<Integer,RegionDto> regions = getAllRegions();
        Map<Integer,RegionVersionDto> regionVersions = getAllRegionVersions();

        Multimap<Integer, FunctionFormalArgumentDto> arguments= getAllFormalArguments();
        Multimap<Integer,TagDto> categories=getFunctionCategories();
        return getAllLiveFunctions(arguments,categories,regionVersions,regions);
    }

    public List<ParameterDto> getAllParameters() {
        Map<Integer,RegionDto> regions = getAllRegions();
        Map<Integer,RegionVersionDto> regionVersions = getAllRegionVersions();

        Multimap<Integer, ParameterLevelDto> levels=getAllParameterLevels();
        Multimap<Integer,TagDto> categories=getParameterCategories();
        return getAllLiveParameters(levels,categories,regionVersions,regions);
    }

    private Multimap<Integer, ParameterLevelDto> getAllParameterLevels() {
        return parameterLevelRepository.getAllLevels();
    }

    private Multimap<Integer, FunctionFormalArgumentDto> getAllFormalArguments() {
        long t=System.currentTimeMillis();

        // Initial capacity is 1000 keys with one value each. The multimap keeps insertion order
        // per key, so ordering by ordercolumn becomes the argument order of each entry.
        Multimap<Integer, FunctionFormalArgumentDto> multi= ArrayListMultimap.create(1000,1);
        String sql=dialect.parse(" select function_id, id, datatype, $name, $class from @functionformalargument order by function_id, ordercolumn ");

        // The key is the function_id column, and createFunctionResult looks these lists up with
        // the implementation id (impl.id), not the function id.
        jdbc(2000).query(sql, (RowCallbackHandler) rs -> {
            int implId=rs.getInt("function_id");
            FunctionFormalArgumentDto dto=new FunctionFormalArgumentDto(dialect.getEnum(rs, "datatype", FunctionArgumentDataType.class),dialect.getString(rs, "name"));
            dto.setId(rs.getInt("id"));
            dto.setSpecifiedClassCanonicalName(dialect.getStringIntern(rs, "class"));

            multi.put(implId, dto);
        });

        long time=System.currentTimeMillis()-t;
        log.debug("loaded function argument definitions, size={}, time={}",multi.size(),time);
        return multi;
    }


    private Multimap<Integer,TagDto> getFunctionCategories() {
        long t=System.currentTimeMillis();
        Map<Integer,TagDto> cats=getAllCategories();
        Multimap<Integer,TagDto> multi= ArrayListMultimap.create();
        String sql= dialect.parse("select functions_id, categories_id from @hyp_function_category");
        // Uses the inherited template with FETCH_SIZE; each link row appends one tag to that
        // function's list, so a function with three links gets three tags.
        getJdbcTemplate().query(sql, (RowCallbackHandler) rs -> {
            int fid=rs.getInt("functions_id");
            int cid=rs.getInt("categories_id");
            multi.put(fid, cats.get(cid));
        });

        long time=System.currentTimeMillis()-t;
        log.debug("loaded function tags, size={}, time={}",multi.size(),time);

        return multi;
    }


    /**
     * Same as getFunctionCategories, but over the parameter link table and keyed by parameter id.
     */
    private Multimap<Integer,TagDto> getParameterCategories() {
        long t=System.currentTimeMillis();
        Map<Integer,TagDto> cats=getAllCategories();
        Multimap<Integer,TagDto> multi= ArrayListMultimap.create();
        String sql= dialect.parse("select parameters_id, categories_id from @parameter_category");
        getJdbcTemplate().query(sql, (RowCallbackHandler) rs -> {
            int pid=rs.getInt("parameters_id");
            int cid=rs.getInt("categories_id");
            multi.put(pid, cats.get(cid));
        });

        long time=System.currentTimeMillis()-t;
        log.debug("loaded parameter tags, size={}, time={}",multi.size(),time);

        return multi;
    }


    private List<ParameterDto> getAllLiveParameters(Multimap<Integer,ParameterLevelDto> levels, Multimap<Integer,TagDto> categories, Map<Integer,RegionVersionDto> regionVersions, Map<Integer,RegionDto> regions) {
        long t=System.currentTimeMillis();
        String sql=dialect.parse( " select " +
                "   id, $name, $label, description, $head, lastupdate, $cacheable, $nullable, $dictionary, $sort, " +
                "   worksessionid, regionversion_id, slave, mastername, distinct_flag, " +
                "   external_source, external_inmem_query, external_nonmem_query, external_datasource, " +
                "  auto_refresh, auto_refresh_period from @parameter where $archive = 0");

        // Runs once per row, reading each column through the dialect (or raw from the ResultSet)
        // and copying it onto a new ParameterDto.
        RowMapper<ParameterDto> rm=(rs, rowNum) -> {
            int id=rs.getInt("id");
            String name=dialect.getStringIntern(rs, "name");
            String label=dialect.getStringIntern(rs, "label");
            String desc=dialect.getStringIntern(rs, "description");
            boolean head=dialect.getBoolean(rs, "head");
            Date lastupdate=dialect.getTimestamp(rs, "lastupdate");
            boolean cacheable=dialect.getBoolean(rs, "cacheable");
            boolean nullable=dialect.getBoolean(rs, "nullable");
            boolean dictionary=dialect.getBoolean(rs, "dictionary");
            String sort=dialect.getString(rs, "sort");
            int sid=rs.getInt("worksessionid");
            int rvid=rs.getInt("regionversion_id");
            boolean slave=dialect.getBoolean(rs, "slave");
            String masterName = dialect.getStringIntern(rs, "mastername");
            boolean distinct = dialect.getBoolean(rs, "distinct_flag");
            boolean extSource = dialect.getBoolean(rs, "external_source");
            boolean autoRefresh = dialect.getBoolean(rs, "auto_refresh");
            String autoRefreshPeriod = rs.getString("auto_refresh_period");

            ParameterDto p=new ParameterDto(id, name, sid);
            p.setLabel(label);
            p.setDescription(desc);
            p.setHead(head);
            p.setLastUpdate(lastupdate);
            p.setCacheable(cacheable);
            p.setNullable(nullable);
            p.setDictionary(dictionary);
            p.setSort(sort);
            // Archived rows are filtered out by the query, so every result is marked as live.
            p.setArchive(false);
            p.setSlave(slave);
            p.setMasterName(masterName);
            p.setDistinct(distinct);
            p.setExternalSource(extSource);
            // The three external settings are read only when external_source is set; otherwise the
            // DTO keeps its own defaults for them.
            if (extSource) {
                p.setExternalInMemQuery(rs.getString("external_inmem_query"));
                p.setExternalNonMemQuery(rs.getString("external_nonmem_query"));
                p.setExternalDataSource(rs.getString("external_datasource"));
            }
            p.setAutoRefresh(autoRefresh);
            p.setAutoRefreshPeriod(autoRefreshPeriod);

            // getInt returns 0 for SQL NULL, so a null or zero regionversion_id leaves the region
            // and version unset; otherwise the version, and then its region, are taken from the
            // preloaded maps.
            if (rvid > 0) {
                RegionVersionDto rv = regionVersions.get(rvid);
                p.setRegionVersion(rv);
                p.setRegion(regions.get(rv.getRegionId()));
            }

            for (TagDto cat : categories.get(id)) {
                p.addCategory(cat);
            }

            // The two instanceof checks are independent, so a level is added as input, output,
            // both or neither, depending on its runtime type.
            for (ParameterLevelDto level : levels.get(id)){

                if (level instanceof InputLevelDto)
                    p.addInputLevel((InputLevelDto) level);

                if(level instanceof OutputLevelDto)
                    p.addOutputLevel((OutputLevelDto) level);
            }

            return p;
        };

        List<ParameterDto> result = jdbc(1000).query(sql, rm);
        long time=System.currentTimeMillis()-t;
        log.debug("loaded full parameters, size={}, time={}",result.size(),time);

        return result;
    }
    
    private List<FunctionDto> getAllLiveFunctions(Multimap<Integer, FunctionFormalArgumentDto> argsMap, Multimap<Integer,TagDto> categories, Map<Integer,RegionVersionDto> regionVersionMap, Map<Integer,RegionDto> regionMap) {
        long t=System.currentTimeMillis();
        // The dialect supplies the optimizer hint text for a nested-loop join of f and impl, which
        // is placed right after select.
        String hint=dialect.getOracleHint("use_nl(f,impl)");
        String sql=dialect.parse( " select "+hint+
                "   f.id as fid, f.$name as fname, f.head, f.$type, f.worksessionid, f.regionversion_id, f.lastupdate, f.log_level, f.description, "+
                "   impl.id as iid, impl.args, impl.$body "+
                " from @hyp_function f " +
                "   inner join @functionimpl impl on f.implementation_id = impl.id " +
                " where f.$archive = 0"
        );
        
        RowMapper<FunctionDto> rm=(rs, rowNum) -> createFunctionResult(argsMap, categories, regionVersionMap, regionMap, rs);

        // A fresh template with fetch size 100 reads these rows, each of which carries the
        // implementation body.
        List<FunctionDto> result = jdbc(100).query(sql, rm);
        long time=System.currentTimeMillis()-t;
        log.debug("loaded full functions, size={}, time={}",result.size(),time);

        return result;
    }

    /**
     * Builds one FunctionDto per joined row. Function columns set its fields, and FunctionFactory
     * builds the implementation from the type, name, body, args string and the formal arguments
     * stored under the implementation id. Tags are then attached by function id.
     */
    private FunctionDto createFunctionResult(Multimap<Integer, FunctionFormalArgumentDto> argsMap, Multimap<Integer, TagDto> categories, Map<Integer, RegionVersionDto> regionVersionMap, Map<Integer, RegionDto> regionMap, ResultSet rs) throws SQLException {
        int fid=rs.getInt("fid");
        String fname=dialect.getString(rs, "fname");
        boolean head=rs.getBoolean("head");
        String type=dialect.getString(rs, "type");
        int sid=rs.getInt("worksessionid");
        int rvid=rs.getInt("regionversion_id");
        Date lastupdate=dialect.getTimestamp(rs, "lastupdate");
        int implId=rs.getInt("iid");
        String args=rs.getString("args");
        String body=rs.getString("body");
        String description = rs.getString("description");
        
        FunctionDto f=new FunctionDto(fid, fname, type);
        f.setHead(head);
        f.setSessionId(sid);
        f.setLastUpdate(lastupdate);
        f.setArchive(false);
        // The raw column text, possibly SQL NULL, is handed to ofNullable.
        f.setLogLevel(FunctionLogLevel.ofNullable(rs.getString(("log_level"))));
        f.setDescription(description);
        
        // Same rule as for parameters: a NULL or zero column means no region.
        if (rvid > 0) {
            RegionVersionDto rv = regionVersionMap.get(rvid);
            f.setRegionVersion(rv);
            f.setRegion(regionMap.get(rv.getRegionId()));
        }
        
        FunctionImplDto impl= FunctionFactory.createFunction(FunctionType.of(type), fname, implId, body, args, argsMap.get(implId));
        f.setImpl(impl);

        for (TagDto cat : categories.get(fid)) {
            f.addTag(cat);
        }
        
        return f;
    }

    /**
     * Each call creates a new template on the shared DataSource, so its fetch size leaves the
     * inherited template and FETCH_SIZE untouched.
     */
    private JdbcTemplate jdbc(int fetchSize) {
        JdbcTemplate jt = new JdbcTemplate(getDataSource());
        jt.setFetchSize(fetchSize);

        return jt;
    }
}
