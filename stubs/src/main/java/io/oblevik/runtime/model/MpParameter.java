// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

import java.util.Date;

public class MpParameter extends Parameter {
  private int entriesCount;
  private boolean distinct;
  private boolean externalSource;
  private String externalDataSource;
  private String externalInMemQuery;
  private String externalNonMemQuery;
  private boolean autoRefresh;
  private String autoRefreshPeriod;
  private Date loadedAt;
  private char arraySeparator = ',';

  public int getEntriesCount() {
    return entriesCount;
  }

  public void setEntriesCount(int entriesCount) {
    this.entriesCount = entriesCount;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }

  public boolean isExternalSource() {
    return externalSource;
  }

  public void setExternalSource(boolean externalSource) {
    this.externalSource = externalSource;
  }

  public String getExternalDataSource() {
    return externalDataSource;
  }

  public void setExternalDataSource(String externalDataSource) {
    this.externalDataSource = externalDataSource;
  }

  public String getExternalInMemQuery() {
    return externalInMemQuery;
  }

  public void setExternalInMemQuery(String externalInMemQuery) {
    this.externalInMemQuery = externalInMemQuery;
  }

  public String getExternalNonMemQuery() {
    return externalNonMemQuery;
  }

  public void setExternalNonMemQuery(String externalNonMemQuery) {
    this.externalNonMemQuery = externalNonMemQuery;
  }

  public boolean isAutoRefresh() {
    return autoRefresh;
  }

  public void setAutoRefresh(boolean autoRefresh) {
    this.autoRefresh = autoRefresh;
  }

  public String getAutoRefreshPeriod() {
    return autoRefreshPeriod;
  }

  public void setAutoRefreshPeriod(String autoRefreshPeriod) {
    this.autoRefreshPeriod = autoRefreshPeriod;
  }

  public Date getLoadedAt() {
    return loadedAt;
  }

  public void setLoadedAt(Date loadedAt) {
    this.loadedAt = loadedAt;
  }

  public char getArraySeparator() {
    return arraySeparator;
  }

  public void setArraySeparator(char arraySeparator) {
    this.arraySeparator = arraySeparator;
  }
}
