/*
 * Loads parameter level rows with plain JDBC and groups them by parameter id in a Guava multimap,
 * turning each row into an input or output level DTO. getAllLevels reads the whole table in one
 * query. getLevels splits the requested ids into batches and runs one IN-list query per batch,
 * with every batch adding to one shared multimap. SQL text carries $ and @ markers that the
 * dialect template resolves before execution. A row's level type picks both the parameter id
 * column used as its key and the DTO builder.
 */
package pl.dormezo.mpp.mp.dao.parameter.level;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

public class ParameterLevelRepositoryImpl extends JdbcDaoSupport implements ParameterLevelCustom {
  private static final Logger log = LoggerFactory.getLogger(ParameterLevelRepositoryImpl.class);

  private final MpHelper helper = new MpHelper();
  /**
   * Taken once from the static registry; the inner row handler reads columns through this same
   * instance, so parsing and column reading follow one dialect.
   */
  private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

  @Autowired
  public ParameterLevelRepositoryImpl(@Qualifier("dataSource") DataSource dataSource) {
    setDataSource(dataSource);
  }

  @Override
  public Multimap<Integer, ParameterLevelDto> getAllLevels() {
    long t = System.currentTimeMillis();
    Multimap<Integer, ParameterLevelDto> multi = ArrayListMultimap.create(1_000, 4);
    // Rows are sorted by level type then orderno, and ArrayListMultimap keeps insertion order per
    // key, so each parameter's levels come out in that order.
    String sql = dialect.parse(" select " + "   leveltype, id, parameter_id_in, parameter_id_out, " +
        "$code, $label, $type, $foreignkey, " + "    levelcreator, orderno, $matcher, reverse_matcher, $property, $union_flag, $array_flag, $external_flag " +
        "from @parameterlevel " + " order by leveltype, orderno");

    JdbcTemplate template = createJdbcTemplate(2_000);
    template.query(sql, new ParameterLevelRowHandler(multi));
    long time = System.currentTimeMillis() - t;
    log.debug("loaded parameter " + "levels, size={}, time={}", multi.size(), time);
    return multi;
  }

  @Override
  public Multimap<Integer, ParameterLevelDto> getLevels(List<Integer> parametersIds, int batchSize) {
    if (log.isTraceEnabled()) {
      log.trace("fetching parameters:{} levels with batchSize:{}", Arrays.toString(parametersIds.toArray()), batchSize);
    }
    Multimap<Integer, ParameterLevelDto> multiMap = ArrayListMultimap.create(parametersIds.size(), 4);
    // A negative batchSize makes this constructor throw IllegalArgumentException.
    List<Integer> parametersIdBatch = new ArrayList<>(batchSize);
    // Ids collect in one reused list that fetchLevels empties after each query: with batchSize 2
    // and ids [1,2,3,4,5], queries run for [1,2], [3,4] and, after the loop, [5].
    for (Integer parametersId : parametersIds) {
      parametersIdBatch.add(parametersId);
      // With batchSize 0 this check never matches, so all ids go to the final query; an empty id
      // list runs no query and returns an empty multimap.
      if (parametersIdBatch.size() == batchSize) {
        fetchLevels(multiMap, parametersIdBatch);
      }
    }
    if (!parametersIdBatch.isEmpty()) {
      fetchLevels(multiMap, parametersIdBatch);
    }
    return multiMap;
  }

  private void fetchLevels(Multimap<Integer, ParameterLevelDto> multiMap, List<Integer> parametersIdBatch) {
    int batchSize = parametersIdBatch.size();
    // The statement's two IN lists, for parameter_id_in and then parameter_id_out, are filled from
    // this array in order, so each id is bound twice: batch [7, 9] becomes {7, 9, 7, 9}.
    Object[] parametersIdArray = new Object[2 * parametersIdBatch.size()];
    for (int i = 0; i < parametersIdBatch.size(); i++) {
      int id = parametersIdBatch.get(i);
      parametersIdArray[i] = id;
      parametersIdArray[batchSize + i] = id;
    }
    JdbcTemplate template = createJdbcTemplate(batchSize);
    String sql = prepareBatchSelectStatement(parametersIdBatch.size());
    ParameterLevelRowHandler rowHandler = new ParameterLevelRowHandler(multiMap);
    log.debug("fetching parameter levels with sql:{}", sql);
    template.query(sql, parametersIdArray, rowHandler);
    // Clearing lets getLevels reuse the list; without it the size check would never match again
    // and the leftover check would re-run the last batch.
    parametersIdBatch.clear();
  }

  private JdbcTemplate createJdbcTemplate(int fetchSize) {
    JdbcTemplate template = new JdbcTemplate(getDataSource());
    template.setFetchSize(fetchSize);
    return template;
  }

  /**
   * Same columns as getAllLevels, but a row is kept when either its input or its output parameter
   * id is in the batch.
   */
  private String prepareBatchSelectStatement(int batchSize) {
    String sql = "select  leveltype, id, " + "parameter_id_in, parameter_id_out, " +
        "$code, $label, $type, $foreignkey, " + "levelcreator, orderno, $matcher, reverse_matcher, $property, $union_flag, $array_flag, $external_flag " +
        "from @parameterlevel " + "where parameter_id_in in (" + helper.createInListPattern(batchSize) + ") " + "  or parameter_id_out in (" +
        helper.createInListPattern(batchSize) + ")" + "order by leveltype, orderno";
    return dialect.parse(sql);
  }

  /**
   * Turns each row into a level DTO and adds it to the multimap it was given, which getLevels
   * shares across all its batches.
   */
  private class ParameterLevelRowHandler implements RowCallbackHandler {
    private Multimap<Integer, ParameterLevelDto> multimap;

    ParameterLevelRowHandler(Multimap<Integer, ParameterLevelDto> multimap) {
      this.multimap = multimap;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
      boolean input = isInput(rs.getString("leveltype"));
      int id = rs.getInt("id");
      // The key comes from the column that fits the level type, whichever of the two IN lists
      // matched the row.
      int pid = input ? rs.getInt("parameter_id_in") : rs.getInt("parameter_id_out");
      String code = dialect.getStringIntern(rs, "code");
      String label = dialect.getStringIntern(rs, "label");
      String type = dialect.getString(rs, "type");
      String foreignKey = dialect.getString(rs, "foreignkey");
      int index = dialect.getInt(rs, "orderno");
      ParameterLevelDto level;
      // Matcher, creator, property, union and reverse-matcher columns are read only for input
      // rows; array and external flags only for output rows.
      if (input) {
        String levelCreator = rs.getString("levelcreator");
        String matcher = dialect.getString(rs, "matcher");
        String property = dialect.getStringIntern(rs, "property");
        boolean union = dialect.getBoolean(rs, "union_flag");
        boolean reverseMatcher = dialect.getBoolean(rs, "reverse_matcher");
        level = new InputLevelDto.Builder(id, code, label, type, foreignKey).withLevelCreator(levelCreator).withMatcher(matcher).withReverseMatcher(reverseMatcher).withProperty(property).withUnion(union).build();
      } else {
        boolean array = dialect.getBoolean(rs, "array_flag");
        boolean external = dialect.getBoolean(rs, "external_flag");
        level = new OutputLevelDto.Builder(id, code, label, type, foreignKey).withArray(array).withExternal(external).build();
      }
      level.setIndex(index);
      multimap.put(pid, level);
    }

    /**
     * Exact, case-sensitive match; any other value, such as "Input", throws and aborts the
     * surrounding query call, and a null type throws NullPointerException.
     */
    private boolean isInput(String levelType) {
      if (levelType.equals("input")) {
        return true;
      } else if (levelType.equals("output")) {
        return false;
      } else {
        throw new OblevikRuntimeException("Illegal level type found in database: " + levelType);
      }
    }

    public Multimap<Integer, ParameterLevelDto> getMultimap() {
      return multimap;
    }
  }
}
