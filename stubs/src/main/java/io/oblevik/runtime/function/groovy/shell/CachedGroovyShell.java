// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.function.groovy.shell;

import groovy.lang.GroovyShell;
import groovy.lang.Script;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import java.util.ArrayList;
import java.util.List;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.customizers.SecureASTCustomizer;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;

public class CachedGroovyShell {
  private final GroovyShell shell;

  public CachedGroovyShell(FunctionLoggerCreator loggerCreator) {
    this(false);
  }

  public CachedGroovyShell(boolean secured) {
    CompilerConfiguration cfg = new CompilerConfiguration();
    if (secured) {
      SecureASTCustomizer sec = new SecureASTCustomizer();
      sec.setDisallowedReceiversClasses(List.of(System.class, Runtime.class, ProcessBuilder.class, Thread.class, Class.class, ClassLoader.class));
      cfg.addCompilationCustomizers(sec);
    }
    shell = new GroovyShell(CachedGroovyShell.class.getClassLoader(), cfg);
  }

  public Class<? extends Script> compile(String script, String fileName) {
    return shell.parse(script, fileName).getClass();
  }

  public List<String> validate(String script) {
    List<String> errors = new ArrayList<>();
    try {
      shell.parse(script);
    } catch (MultipleCompilationErrorsException e) {
      for (Message m : e.getErrorCollector().getErrors()) {
        errors.add(m instanceof SyntaxErrorMessage ? ((SyntaxErrorMessage) m).getCause().getMessage() : String.valueOf(m));
      }
    } catch (CompilationFailedException e) {
      errors.add(e.getMessage());
    }
    return errors;
  }
}
