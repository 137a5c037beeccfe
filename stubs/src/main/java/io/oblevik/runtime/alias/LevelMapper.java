// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.alias;

import io.oblevik.runtime.engine.core.parameter.Level;
import io.oblevik.runtime.model.Parameter;
import java.util.List;

public class LevelMapper {
  private final int[] map;
  private final int masterLevelCnt;

  public LevelMapper(Parameter master, Parameter slave) {
    List<Level> ml = master.getLevels();
    List<Level> sl = slave.getLevels();
    masterLevelCnt = ml.size();
    map = new int[sl.size()];
    for (int i = 0; i < map.length; i++) {
      map[i] = -1;
      for (int j = 0; j < ml.size(); j++) {
        if (ml.get(j).getName().equalsIgnoreCase(sl.get(i).getName())) {
          map[i] = j;
        }
      }
    }
  }

  public int getMasterLevelCnt() {
    return masterLevelCnt;
  }

  public int getSlaveLevelCnt() {
    return map.length;
  }

  public int mapIndex(int slaveIdx) {
    return map[slaveIdx];
  }
}
