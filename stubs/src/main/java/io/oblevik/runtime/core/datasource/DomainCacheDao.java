// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.sql.DataSource;

import io.oblevik.runtime.exception.OblevikRuntimeException;

/** Reads the domain tables (definition, elements, attribute values, references) and their change markers. */
public class DomainCacheDao {

  /** A row mapper that may throw SQLException. */
  public interface Row<T> {
    T map(ResultSet rs) throws SQLException;
  }

  public record TypeRow(int id, String code, String name, String description, boolean root, String nature) {
  }

  public record CollectionRow(int id, int typeId, int collectionTypeId, String code, String name, boolean multiple,
      boolean visible, int order) {
  }

  public record AttributeDefRow(int id, int typeId, String code, String name, String description, String groupName,
      int order, int groupOrder, String defaultRefType, String defaultRefName) {
  }

  public record ElementRow(int id, Integer parentId, int collectionId, Integer regionVersionId, String regionCode,
      String versionNumber, String code, String name, String description, Integer copyFromId, boolean head, int sessionId) {
  }

  /** An attribute value; typeAttributeId is null for a local (extra) attribute. */
  public record ValueRow(int id, int elementId, Integer typeAttributeId, String code, String name, String description,
      String type, String refType, String refName) {
  }

  public record ReferenceRow(int parentId, int collectionId, String path) {
  }

  /** The rows a domain tree is built from. */
  public record DomainData(List<TypeRow> types, List<CollectionRow> collections, List<AttributeDefRow> attributes,
      List<ElementRow> elements, List<ValueRow> values, List<ReferenceRow> references) {
  }

  public record RegionVersionRow(int id, String regionCode, String versionNumber) {
  }

  private final DataSource dataSource;
  private final ConnectionInterceptor interceptor;
  private String prefix = "";

  public DomainCacheDao(DataSource dataSource, ConnectionInterceptor interceptor) {
    this.dataSource = dataSource;
    this.interceptor = interceptor;
  }

  public void setSchema(String schema) {
    prefix = schema == null || schema.isEmpty() ? "" : schema + ".";
  }

  /** Runs a query; table names written as {t} get the schema prefix. */
  public <T> List<T> query(String sql, Row<T> row, Object... params) {
    Connection connection = null;
    try {
      connection = interceptor.getConnection(dataSource);
      try (PreparedStatement ps = connection.prepareStatement(sql.replace("{", prefix).replace("}", ""))) {
        for (int i = 0; i < params.length; i++) {
          ps.setObject(i + 1, params[i]);
        }
        List<T> result = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            result.add(row.map(rs));
          }
        }
        return result;
      }
    } catch (SQLException e) {
      throw new OblevikRuntimeException("Domain query failed: " + sql, e);
    } finally {
      if (connection != null) {
        interceptor.releaseConnection(connection);
      }
    }
  }

  private Date maxDate(String sql, Object... params) {
    Timestamp ts = query(sql, rs -> rs.getTimestamp(1), params).get(0);
    return new Date(ts == null ? 0 : ts.getTime());
  }

  public Date getMaxLastUpdate() {
    return maxDate("select max(lastUpdate) from {DomainElement}");
  }

  public Date getLastUpdateForProfile(String profile) {
    return maxDate("select max(lastUpdate) from {DomainElement} where profile_code = ? and head = 1", profile);
  }

  public Date getSessionLastUpdate(String profile, String user) {
    return maxDate("select max(e.lastUpdate) from {DomainElement} e join {WorkSession} s on s.id = e.workSessionId"
        + " where e.profile_code = ? and s.userName = ? and s.status = 'OPEN'", profile, user);
  }

  public Date getDefinitionLastUpdateInProfile(String profile) {
    return maxDate("select max(d) from (select coalesce(t.modifiedDate, t.createdDate) d from {DomainType} t where t.profile_code = ?"
        + " union all select coalesce(a.modifiedDate, a.createdDate) from {DomainTypeAttribute} a join {DomainType} t on t.id = a.type_id"
        + " where t.profile_code = ? union all select coalesce(c.modifiedDate, c.createdDate) from {DomainTypeCollection} c"
        + " join {DomainType} t on t.id = c.type_id where t.profile_code = ?) x", profile, profile, profile);
  }

  /** Active versions of the profile's regions, except for the regions of the given (user) versions. */
  public SortedSet<Integer> getSystemVersionWithoutMy(String profile, SortedSet<Integer> my) {
    SortedSet<Integer> result = new TreeSet<>();
    List<int[]> active = query("select rv.id, rv.region_id from {RegionVersion} rv join {region} r on r.id = rv.region_id"
        + " where r.profile_code = ? and rv.active = 1 and rv.archive = 0", rs -> new int[] {rs.getInt(1), rs.getInt(2)}, profile);
    List<Integer> myRegions = my.isEmpty() ? List.of() : query("select rv.id, rv.region_id from {RegionVersion} rv"
        + " join {region} r on r.id = rv.region_id where r.profile_code = ?", rs -> my.contains(rs.getInt(1)) ? rs.getInt(2) : null,
        profile);
    active.stream().filter(a -> !myRegions.contains(a[1])).forEach(a -> result.add(a[0]));
    return result;
  }

  public Optional<RegionVersionRow> findRegionVersion(String profile, String region, String version) {
    return query("select rv.id, r.code, rv.versionNumber from {RegionVersion} rv join {region} r on r.id = rv.region_id"
        + " where r.profile_code = ? and r.code = ? and rv.versionNumber = ?",
        rs -> new RegionVersionRow(rs.getInt(1), rs.getString(2), rs.getString(3)), profile, region, version)
        .stream().findFirst();
  }

  public Optional<Integer> findOpenSessionId(String user) {
    return query("select id from {WorkSession} where userName = ? and status = 'OPEN' and remoteSession = ? order by id desc",
        rs -> rs.getInt(1), user, 0).stream().findFirst();
  }

  public List<TypeRow> getTypes(String profile) {
    return query("select id, code, name, description, rootType, typeNature from {DomainType}"
        + " where profile_code = ? and archive = 0 order by code", rs -> new TypeRow(rs.getInt(1), rs.getString(2),
        rs.getString(3), rs.getString(4), rs.getBoolean(5), rs.getString(6)), profile);
  }

  public List<CollectionRow> getCollections(String profile) {
    return query("select c.id, c.type_id, c.collectionType_id, c.code, c.name, c.multiple, c.visible, c.collOrder"
        + " from {DomainTypeCollection} c join {DomainType} t on t.id = c.type_id where t.profile_code = ? and c.archive = 0"
        + " order by c.collOrder", rs -> new CollectionRow(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getString(4),
        rs.getString(5), rs.getBoolean(6), rs.getBoolean(7), rs.getInt(8)), profile);
  }

  public List<AttributeDefRow> getAttributeDefinitions(String profile) {
    return query("select a.id, a.type_id, a.code, a.name, a.description, a.groupName, a.attrOrder, a.groupOrder,"
        + " a.defaultRefType, a.defaultRefName from {DomainTypeAttribute} a join {DomainType} t on t.id = a.type_id"
        + " where t.profile_code = ? and a.archive = 0 order by a.groupOrder, a.attrOrder",
        rs -> new AttributeDefRow(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5),
            rs.getString(6), rs.getInt(7), rs.getInt(8), rs.getString(9), rs.getString(10)), profile);
  }

  /** Head elements (head = 1) and the elements of the given work session; sid -1 reads the head only. */
  public List<ElementRow> getElements(String profile, int sid, Integer elementId) {
    return query("select e.id, e.parent_id, e.collection_id, e.regionVersion_id, r.code, rv.versionNumber, e.code, e.name,"
        + " e.description, e.copyFromId, e.head, e.workSessionId from {DomainElement} e"
        + " left join {RegionVersion} rv on rv.id = e.regionVersion_id left join {region} r on r.id = rv.region_id"
        + " where e.profile_code = ? and e.archive = 0 and (e.head = 1 or e.workSessionId = ?)"
        + (elementId != null ? " and e.id = ?" : " and ? is null") + " order by e.code",
        rs -> new ElementRow(rs.getInt(1), (Integer) rs.getObject(2), rs.getInt(3), (Integer) rs.getObject(4), rs.getString(5),
            rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), (Integer) rs.getObject(10),
            rs.getBoolean(11), rs.getInt(12)), profile, sid, elementId);
  }

  public List<ValueRow> getValues(String profile) {
    List<ValueRow> values = query("select v.id, v.domainElement_id, a.id, a.code, a.name, a.description, a.attrtype,"
        + " v.refType, v.refName from {DomainElementAttribute} v join {DomainTypeAttribute} a on a.id = v.typeAttribute_id"
        + " join {DomainElement} e on e.id = v.domainElement_id where e.profile_code = ?",
        rs -> new ValueRow(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getString(4), rs.getString(5), rs.getString(6),
            rs.getString(7), rs.getString(8), rs.getString(9)), profile);
    values.addAll(query("select x.id, x.domainElement_id, x.code, x.name, x.description, x.attrType, x.refType, x.attrValue"
        + " from {DomainElementExtraAttr} x join {DomainElement} e on e.id = x.domainElement_id where e.profile_code = ?",
        rs -> new ValueRow(rs.getInt(1), rs.getInt(2), null, rs.getString(3), rs.getString(4), rs.getString(5),
            rs.getString(6), rs.getString(7), rs.getString(8)), profile));
    return values;
  }

  public List<ReferenceRow> getReferences(String profile) {
    return query("select f.parent_id, f.collection_id, f.elementPath from {DomainReference} f"
        + " join {DomainElement} e on e.id = f.parent_id where e.profile_code = ?",
        rs -> new ReferenceRow(rs.getInt(1), rs.getInt(2), rs.getString(3)), profile);
  }
}
