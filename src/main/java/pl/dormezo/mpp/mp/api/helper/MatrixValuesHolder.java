/*
 * Holds matrix level values keyed by level index and turns the levels from index 7 upward into one
 * pattern string. In that string levels are joined by "#col#" and "%" acts as a wildcard.
 * getVarargValues walks those higher levels, adding "%" entries for gaps between present indexes
 * and after the last one, so the pattern reaches the parameter's final level. Equality and hashing
 * rest only on the index-to-value map.
 */
package pl.dormezo.mpp.mp.api.helper;

import io.oblevik.runtime.helper.MpHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Matrix Values Holder
 *
 */
public class MatrixValuesHolder {
  private static final String HIGHER_LEVEL_SEPARATOR = "#col#";
  private final Map<Integer, String> levelsMapping;
  /**
   * One helper instance is shared by all holders.
   */
  private static MpHelper helper = new MpHelper();

  public MatrixValuesHolder(Map<Integer, String> levelsMapping) {
    this.levelsMapping = new HashMap<>(levelsMapping);
  }

  public MatrixValuesHolder(String... levelsValues) {
    this.levelsMapping = new HashMap<>();
    String[] logicalLevels;
    // With eight or more values the array goes through the helper's normalize first; shorter
    // arrays are used as given, and value i is stored under index i.
    if (levelsValues.length >= 8) {
      logicalLevels = helper.normalize(levelsValues);
    } else {
      logicalLevels = levelsValues;
    }
    for (int i = 0; i < logicalLevels.length; i++) {
      this.levelsMapping.put(i, logicalLevels[i]);
    }
  }

  public String getValue(int index) {
    return this.levelsMapping.get(index);
  }

  public Set<Integer> getLevelsIds() {
    // Returns the map's live key view, not a copy.
    return this.levelsMapping.keySet();
  }

  public boolean containsLevel(int levelId) {
    return this.levelsMapping.containsKey(levelId);
  }

  public static MatrixValuesHolder copy(MatrixValuesHolder source) {
    Map<Integer, String> copyLevelsMapping = new HashMap<>();
    for (Integer levelId : source.getLevelsIds()) {
      String value = source.getValue(levelId);
      copyLevelsMapping.put(levelId, value);
    }
    // The values are strings, so copying the entries gives a holder whose map is separate from the
    // source's.
    return new MatrixValuesHolder(copyLevelsMapping);
  }

  // builds a LIKE pattern for the higher (vararg) levels, joined with #col# separators
  public String getVarargValues(int parameterLevelsCount, boolean likeSearch) {
    // Example: with parameterLevelsCount 10, levels 7="a" and 9="b" and likeSearch true, level 7
    // adds "%a%#col#" and level 9 adds the gap "%#col#" and then "%b%", giving
    // "%a%#col#%#col#%b%". With no level at or above 7, the result is "%#col#%#col#%", covering
    // levels 7, 8 and 9.
    Collection<Integer> levelIds = this.getVarargLevelIds();
    StringBuilder sb = new StringBuilder();
    int lastVirtualLevelId = 7;
    // When level 7 is absent, a leading "%" entry stands for it.
    if (!this.containsLevel(lastVirtualLevelId)) {
      sb.append("%").append(HIGHER_LEVEL_SEPARATOR);
    }
    for (Integer levelId : levelIds) {
      // Adds one "%" entry per index skipped since the previous level; the first pass, from 7 to
      // 7, adds none.
      sb.append(addVarargsLevelSeparator(levelId - lastVirtualLevelId - 1));
      sb.append(resolveCurrentVarargsLevel(levelId,
              isLastLevel(levelId, parameterLevelsCount), likeSearch));
      lastVirtualLevelId = levelId;
    }
    // Fills the levels after the last present one with "%" entries; for example, last level 7 of
    // 10 adds "%#col#%" for levels 8 and 9.
    if (!isLastLevel(lastVirtualLevelId, parameterLevelsCount)) {
      sb.append(addLevelSeparatorToCompleteVarargsLevelsCount(lastVirtualLevelId,
              parameterLevelsCount - 1));
    }
    return sb.toString();
  }

  private Collection<Integer> getVarargLevelIds() {
    List<Integer> levelIds = new ArrayList<>();
    int lastNormalLevelId = 7;
    for (Integer key : this.levelsMapping.keySet()) {
      // Index 7 and every index above it count as higher levels.
      if (key >= lastNormalLevelId) {
        levelIds.add(key);
      }

    }
    return levelIds;
  }

  private String addVarargsLevelSeparator(int separatorCount) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < separatorCount; i++) {
      sb.append("%").append(HIGHER_LEVEL_SEPARATOR);
    }
    return sb.toString();
  }

  private String resolveCurrentVarargsLevel(int levelId, boolean lastLevel, boolean likeSearch) {
    StringBuilder sb = new StringBuilder();
    String levelValue = this.levelsMapping.get(levelId);
    // An empty value, or likeSearch false, is written without surrounding wildcards.
    if (!StringUtils.isEmpty(levelValue) && likeSearch) {
      sb.append("%").append(this.levelsMapping.get(levelId)).append("%");
    } else {
      sb.append(this.levelsMapping.get(levelId));
    }
    // The parameter's final level gets no trailing separator.
    if (!lastLevel) {
      sb.append(HIGHER_LEVEL_SEPARATOR);
    }
    return sb.toString();
  }

  private boolean isLastLevel(int levelId, int parameterLevelCount) {
    return levelId == parameterLevelCount - 1;
  }

  private String addLevelSeparatorToCompleteVarargsLevelsCount(int lastVirtualLevelId,
                                                               int parameterLevelsCount) {
    return addVarargsLevelSeparator(
            parameterLevelsCount - lastVirtualLevelId - 1)
            + "%";
  }

  @Override
  public String toString() {
    return "MatrixValuesHolder{" + this.levelsMapping + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MatrixValuesHolder that = (MatrixValuesHolder) o;

    return this.levelsMapping.equals(that.levelsMapping);

  }

  @Override
  public int hashCode() {
    return this.levelsMapping.hashCode();
  }
}
