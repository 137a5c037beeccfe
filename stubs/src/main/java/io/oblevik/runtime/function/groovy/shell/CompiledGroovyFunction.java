// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.function.groovy.shell;

import groovy.lang.Script;

public class CompiledGroovyFunction {
  private final int implId;
  private final String fileName;
  private final Class<? extends Script> compiled;

  public CompiledGroovyFunction(int implId, String fileName, Class<? extends Script> compiled) {
    this.implId = implId;
    this.fileName = fileName;
    this.compiled = compiled;
  }

  public int getImplId() {
    return implId;
  }

  public String getFileName() {
    return fileName;
  }

  public Class<? extends Script> getCompiled() {
    return compiled;
  }
}
