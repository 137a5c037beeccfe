/*
 * Projection of a level's parameter: its name, archive and head flags, and work session id.
 */
package pl.dormezo.mpp.mp.dao.parameter.level;

public interface LevelView {

  ParameterView getParameter();

  interface ParameterView {

    String getName();

    boolean isArchive();

    boolean isHead();

    int getWorkSessionId();
  }
}
