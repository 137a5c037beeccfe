// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.io.IOException;
import java.nio.file.FileVisitor;
import java.util.Collection;

import pl.dormezo.mpp.imports.xml.domain.DomainElement;

/** Walks the configuration tree of a domain snapshot and collects its root elements. */
public interface DomainReaderVisitor<T> extends FileVisitor<T> {

  Collection<DomainElement> getDomainElements() throws IOException;
}
