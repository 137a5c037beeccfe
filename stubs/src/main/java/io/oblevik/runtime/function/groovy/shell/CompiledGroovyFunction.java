// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.function.groovy.shell;

import groovy.lang.Script;

public class CompiledGroovyFunction {
  private final int implId;
  private final String fileName;
  private final Class<? extends Script> compiled;
  private final String source;

  public CompiledGroovyFunction(int implId, String fileName, Class<? extends Script> compiled, String source) {
    this.implId = implId;
    this.fileName = fileName;
    this.compiled = compiled;
    this.source = source;
  }

  public String getSource() {
    return source;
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
