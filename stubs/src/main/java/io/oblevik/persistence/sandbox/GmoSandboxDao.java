// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.sandbox;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads the context type definitions of a profile from the sandbox tables (SandboxTypesDefinition, SandboxType,
 * SandboxAttribute, SuggestedValueConfiguration).
 */
public class GmoSandboxDao {
  private static final String DEFINITION = "select id from SandboxTypesDefinition where name = ?";
  private static final String TYPES = "select id, name, description, contextModel, gmoTableName from SandboxType"
      + " where definition_id = ? order by name";
  private static final String ATTRIBUTES = "select a.id, a.type_id, a.name, a.description, a.multivalue, a.gmoPersistence,"
      + " a.gmoColumnName, a.tordeTraTypeName, r.name, s.valueProviderName, s.valueProviderSettings"
      + " from SandboxAttribute a join SandboxType o on o.id = a.type_id left join SandboxType r on r.id = a.sandboxType_id"
      + " left join SuggestedValueConfiguration s on s.id = a.id where o.definition_id = ? order by a.name";
  private final JdbcTemplate jdbc;

  public GmoSandboxDao(DataSource dataSource) {
    this.jdbc = new JdbcTemplate(dataSource);
  }

  /** The definition id of the profile, or null when the profile has none. */
  Integer findDefinitionId(String profile) {
    List<Integer> ids = jdbc.queryForList(DEFINITION, Integer.class, profile);
    return ids.isEmpty() ? null : ids.get(0);
  }

  /** The types of a definition (in name order), with their attributes when asked. */
  List<GmoSandboxEntity> findEntities(int definitionId, boolean attributes, boolean suggestedValues) {
    Map<Integer, GmoSandboxEntity> types = new LinkedHashMap<>();
    jdbc.query(TYPES, rs -> {
      types.put(rs.getInt(1), new GmoSandboxEntity(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getBoolean(4),
          rs.getString(5)));
    }, definitionId);
    if (attributes) {
      jdbc.query(ATTRIBUTES, rs -> {
        String type = rs.getString(9) != null ? rs.getString(9) : rs.getString(8);
        GmoSandboxAttribute attr = new GmoSandboxAttribute(rs.getInt(1), rs.getString(3), rs.getString(4), type,
            rs.getBoolean(5), rs.getString(7), rs.getString(6));
        if (suggestedValues && rs.getString(10) != null) {
          attr.setSuggestedValue(new GmoSandboxSuggestedValue(rs.getString(10), rs.getString(11)));
        }
        types.get(rs.getInt(2)).getAttributes().add(attr);
      }, definitionId);
    }
    return List.copyOf(types.values());
  }
}
