/*
 * Answers profile-specific questions about dotted context paths and offers hooks that invalidate
 * its cached answers.
 */
package pl.dormezo.mpp.mp.context;

public interface ContextInspector {

  boolean isCollection(String path, String profileCode);

  boolean isSubPath(String path, String profileCode);

  void invalidateIsCollectionCache();

  void invalidateIsSubPathCache();

  String getType(String propertyPath, String currentProfileCode);

}
