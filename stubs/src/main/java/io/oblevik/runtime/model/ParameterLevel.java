// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

import io.oblevik.runtime.engine.core.parameter.Level;
import io.oblevik.runtime.engine.core.parameter.MatchMode;

public class ParameterLevel implements Level {
  private String name;
  private String type;
  private String levelCreator;
  private String matcher;
  private boolean reverseMatcher;
  private MatchMode matchMode = MatchMode.STANDARD;
  private boolean array;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getLevelCreator() {
    return levelCreator;
  }

  public void setLevelCreator(String levelCreator) {
    this.levelCreator = levelCreator;
  }

  public String getMatcher() {
    return matcher;
  }

  public void setMatcher(String matcher) {
    this.matcher = matcher;
  }

  public boolean isReverseMatcher() {
    return reverseMatcher;
  }

  public void setReverseMatcher(boolean reverseMatcher) {
    this.reverseMatcher = reverseMatcher;
  }

  public MatchMode getMatchMode() {
    return matchMode;
  }

  public void setMatchMode(MatchMode matchMode) {
    this.matchMode = matchMode;
  }

  public boolean isArray() {
    return array;
  }

  public void setArray(boolean array) {
    this.array = array;
  }
}
