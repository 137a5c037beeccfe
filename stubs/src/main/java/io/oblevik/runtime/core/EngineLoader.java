// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.core;

import io.oblevik.runtime.alias.LevelMapper;
import io.oblevik.runtime.engine.core.UnknownParameterException;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.MpParameter;
import io.oblevik.runtime.model.ParameterLevel;
import io.oblevik.runtime.engine.core.parameter.MatchMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

class EngineLoader {
  private static final String SEP = "#col#";
  private final Jdbc jdbc;

  EngineLoader(Jdbc jdbc) {
    this.jdbc = jdbc;
  }

  static final class Uid {
    final String code;
    final String version;
    final int sid;
    final int masterId;

    Uid(String uid) {
      int hash = uid.lastIndexOf('#');
      masterId = hash > 0 ? Integer.parseInt(uid.substring(hash + 1)) : 0;
      String rest = hash > 0 ? uid.substring(0, hash) : uid;
      int colon = rest.lastIndexOf(':');
      sid = colon > 0 ? Integer.parseInt(rest.substring(colon + 1)) : 0;
      rest = colon > 0 ? rest.substring(0, colon) : rest;
      int at = rest.lastIndexOf('@');
      code = at > 0 ? rest.substring(0, at) : rest;
      version = at > 0 ? rest.substring(at + 1) : null;
    }
  }

  private Map<String, Object> one(String sql, String table, String code, Uid u) {
    String where = " where " + table + ".$name = ? and " + table + ".worksessionid = ? and " + table + ".$archive = 0";
    List<Map<String, Object>> rows = u.version == null ? jdbc.query(sql + where, code, u.sid)
        : jdbc.query(sql + where + " and " + table + ".regionversion_id in (select id from @regionversion where versionnumber = ?)", code, u.sid, u.version);
    return rows.isEmpty() ? null : rows.get(0);
  }

  PreparedParameter loadParameter(String uid) {
    Uid u = new Uid(uid);
    Map<String, Object> r = one("select p.id, p.lastupdate, p.$nullable, p.$cacheable, p.distinct_flag, p.regionversion_id, p.external_source,"
        + " p.external_datasource, p.external_inmem_query, p.external_nonmem_query, p.auto_refresh, p.auto_refresh_period, p.arrayseparator"
        + " from @parameter p", "p", u.code, u);
    if (r == null) {
      throw new UnknownParameterException("Unknown parameter: " + uid);
    }
    MpParameter p = new MpParameter();
    p.setId(((Number) r.get("id")).intValue());
    p.setName(u.code);
    p.setLastUpdate((Date) r.get("lastupdate"));
    p.setNullable(flag(r.get("nullable")));
    p.setCacheable(flag(r.get("cacheable")));
    p.setDistinct(flag(r.get("distinct_flag")));
    p.setRegionVersionId(r.get("regionversion_id") == null ? null : ((Number) r.get("regionversion_id")).intValue());
    p.setExternalSource(flag(r.get("external_source")));
    p.setExternalDataSource((String) r.get("external_datasource"));
    p.setExternalInMemQuery((String) r.get("external_inmem_query"));
    p.setExternalNonMemQuery((String) r.get("external_nonmem_query"));
    p.setAutoRefresh(flag(r.get("auto_refresh")));
    p.setAutoRefreshPeriod((String) r.get("auto_refresh_period"));
    Object sep = r.get("arrayseparator");
    if (sep != null && !sep.toString().isEmpty()) {
      p.setArraySeparator(sep.toString().charAt(0));
    }
    loadLevels(p);
    List<String[]> rows;
    if (u.masterId > 0) {
      MpParameter master = new MpParameter();
      master.setId(u.masterId);
      loadLevels(master);
      LevelMapper mapper = new LevelMapper(master, p);
      rows = new ArrayList<>();
      for (String[] mr : loadRows(u.masterId)) {
        String[] sr = new String[mapper.getSlaveLevelCnt()];
        for (int i = 0; i < sr.length; i++) {
          sr[i] = mapper.mapIndex(i) >= 0 && mapper.mapIndex(i) < mr.length ? mr[mapper.mapIndex(i)] : null;
        }
        rows.add(sr);
      }
    } else {
      rows = loadRows(p.getId());
    }
    p.setEntriesCount(rows.size());
    p.setLoadedAt(new Date());
    return new PreparedParameter(p, u.masterId, rows);
  }

  private void loadLevels(MpParameter p) {
    int inputs = 0;
    for (Map<String, Object> l : jdbc.query("select leveltype, $code, $type, levelcreator, $matcher, reverse_matcher, $property, $union_flag, $array_flag"
        + " from @parameterlevel where parameter_id_in = ? or parameter_id_out = ? order by leveltype, orderno", p.getId(), p.getId())) {
      ParameterLevel level = new ParameterLevel();
      level.setName((String) l.get("code"));
      level.setType((String) l.get("type"));
      if ("input".equalsIgnoreCase(String.valueOf(l.get("leveltype")))) {
        inputs++;
        String creator = (String) l.get("levelcreator");
        level.setLevelCreator(creator != null && !creator.isBlank() ? (creator.startsWith("$") ? creator : "$f " + creator) : (String) l.get("property"));
        level.setMatcher((String) l.get("matcher"));
        level.setReverseMatcher(flag(l.get("reverse_matcher")));
        level.setMatchMode(flag(l.get("union_flag")) ? MatchMode.UNION : MatchMode.STANDARD);
      } else {
        level.setArray(flag(l.get("array_flag")));
      }
      p.getLevels().add(level);
    }
    p.setInputLevels(inputs);
  }

  private List<String[]> loadRows(int pid) {
    List<String[]> rows = new ArrayList<>();
    for (Map<String, Object> e : jdbc.query("select level1, level2, level3, level4, level5, level6, level7, level8 from @parameterentry"
        + " where parameter_id = ? order by id", pid)) {
      List<String> cells = new ArrayList<>();
      for (int i = 1; i <= 8; i++) {
        String v = (String) e.get("level" + i);
        if (i == 8 && v != null && v.contains(SEP)) {
          cells.addAll(Arrays.asList(v.split(SEP, -1)));
        } else {
          cells.add(v);
        }
      }
      rows.add(cells.toArray(new String[0]));
    }
    return rows;
  }

  Map<String, Object> loadFunction(String uid, String name) {
    Uid u = new Uid(uid);
    Map<String, Object> r = one("select f.id as fid, f.$type as ftype, impl.id as iid, impl.args, impl.$body as body"
        + " from @hyp_function f inner join @functionimpl impl on f.implementation_id = impl.id", "f", name == null ? u.code : name, u);
    if (r == null) {
      throw new OblevikRuntimeException("Unknown function: " + uid);
    }
    r.put("code", u.code);
    return r;
  }

  List<Map<String, Object>> query(String sql, Object... params) {
    return jdbc.query(sql, params);
  }

  static boolean flag(Object o) {
    return o instanceof Boolean ? (Boolean) o : o instanceof Number ? ((Number) o).intValue() != 0 : o != null && "true".equalsIgnoreCase(o.toString());
  }
}
