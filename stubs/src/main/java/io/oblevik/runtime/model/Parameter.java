// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

import io.oblevik.runtime.engine.core.parameter.Level;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Parameter {
  private int id;
  private String name;
  private final List<Level> levels = new ArrayList<>();
  private int inputLevels;
  private boolean nullable;
  private boolean dictionary;
  private boolean cacheable = true;
  private boolean slave;
  private Date lastUpdate;
  private Integer regionVersionId;
  private String masterName;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<Level> getLevels() {
    return levels;
  }

  public int getInputLevels() {
    return inputLevels;
  }

  public void setInputLevels(int inputLevels) {
    this.inputLevels = inputLevels;
  }

  public int getOutputLevels() {
    return levels.size() - inputLevels;
  }

  public boolean isNullable() {
    return nullable;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  public boolean isDictionary() {
    return dictionary;
  }

  public void setDictionary(boolean dictionary) {
    this.dictionary = dictionary;
  }

  public boolean isCacheable() {
    return cacheable;
  }

  public void setCacheable(boolean cacheable) {
    this.cacheable = cacheable;
  }

  public boolean isSlave() {
    return slave;
  }

  public void setSlave(boolean slave) {
    this.slave = slave;
  }

  public Date getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(Date lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  public Integer getRegionVersionId() {
    return regionVersionId;
  }

  public void setRegionVersionId(Integer regionVersionId) {
    this.regionVersionId = regionVersionId;
  }

  public String getMasterName() {
    return masterName;
  }

  public void setMasterName(String masterName) {
    this.masterName = masterName;
  }
}
