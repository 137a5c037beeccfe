// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import pl.dormezo.mpp.imports.xml.domain.ChildElement;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.constants.FileSystemSnapshotHelper;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.job.imp.ImportSnapshotException;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainDirectoryAnalyzer;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainWrapper;
import pl.dormezo.mpp.snapshot.job.imp.domain.processor.AttributeProcessor;
import pl.dormezo.mpp.snapshot.job.imp.domain.processor.InfoProcessor;
import pl.dormezo.mpp.snapshot.job.imp.domain.processor.ReferenceProcessor;

/**
 * Reads the @conf tree: collection/element directories (optionally collection/@regions/region/version/element),
 * the info and attributes files of each element and its reference directories.
 */
public class DomainReaderVisitorImpl extends SimpleFileVisitor<Path> implements DomainReaderVisitor<Path> {
  private enum Kind { ROOT, COLLECTION, REGIONS, REGION, VERSION, ELEMENT, REFERENCE }

  private record Frame(Kind kind, String name, DomainWrapper element, DomainTypeCollection collection) {
  }

  private final String profile;
  private final FileSystemSnapshotHelper fileHelper;
  private final DomainDefinitionXmlHelper xmlHelper;
  private final InfoProcessor infoProcessor;
  private final AttributeProcessor attributeProcessor;
  private final ReferenceProcessor referenceProcessor;
  private final Deque<Frame> frames = new ArrayDeque<>();
  private final List<DomainElement> roots = new ArrayList<>();

  public DomainReaderVisitorImpl(String profile, FileSystemSnapshotHelper fileHelper, DomainDefinitionXmlHelper xmlHelper,
      DomainDirectoryAnalyzer analyzer) {
    this.profile = profile;
    this.fileHelper = fileHelper;
    this.xmlHelper = xmlHelper;
    this.infoProcessor = new InfoProcessor(new SnapshotModelConverter<>(new SnapshotTomlFileParser(), DomainElementWrapper.class));
    this.attributeProcessor = new AttributeProcessor(
        new SnapshotModelConverter<>(new SnapshotTomlFileParser(), DomainElementAttributesWrapper.class));
    this.referenceProcessor = new ReferenceProcessor(fileHelper, xmlHelper);
  }

  @Override
  public Collection<DomainElement> getDomainElements() {
    return roots;
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
    String name = fileHelper.getDirectoryName(dir);
    Frame parent = frames.peek();
    if (parent == null) {
      frames.push(new Frame(Kind.ROOT, name, null, null));
    } else if (parent.kind == Kind.ROOT || parent.kind == Kind.ELEMENT) {
      DomainType owner = parent.kind == Kind.ROOT ? xmlHelper.getRootType().orElse(null) : parent.element.getDomainType();
      DomainTypeCollection collection = xmlHelper.getDomainTypeCollection(owner, name)
          .orElseThrow(() -> new ImportSnapshotException("Unknown domain collection " + name + " in " + dir));
      frames.push(new Frame(Kind.COLLECTION, name, parent.element, collection));
    } else if (parent.kind == Kind.COLLECTION && name.equals(SnapshotPath.REGIONS.getPath())) {
      frames.push(new Frame(Kind.REGIONS, name, parent.element, parent.collection));
    } else if (parent.kind == Kind.REGIONS || parent.kind == Kind.REGION) {
      frames.push(new Frame(parent.kind == Kind.REGIONS ? Kind.REGION : Kind.VERSION, name, parent.element, parent.collection));
    } else if (PathUtils.hasFile(dir, DomainSupportedFiles.REFERENCE.getFileName())) {
      frames.push(new Frame(Kind.REFERENCE, name, parent.element, parent.collection));
    } else {
      frames.push(new Frame(Kind.ELEMENT, name, createElement(name, parent), parent.collection));
    }
    return FileVisitResult.CONTINUE;
  }

  private DomainWrapper createElement(String code, Frame parent) {
    DomainTypeCollection collection = parent.collection;
    DomainElement element = new DomainElement();
    element.setProfile(profile);
    element.setCode(code);
    element.setCollectionCode(collection.getCode());
    element.setCollectionTypeCode(collection.getCollectionTypeCode());
    if (parent.kind == Kind.VERSION) {
      element.setVersionNumber(parent.name);
      element.setRegionCode(frames.stream().skip(1).findFirst().map(Frame::name).orElse(null));
    }
    if (parent.element == null) {
      roots.add(element);
    } else {
      DomainElement owner = parent.element.getDomainElement();
      if (owner.getChildren() == null) {
        owner.setChildren(new ChildElement());
      }
      owner.getChildren().getChildElement().add(element);
    }
    DomainType type = xmlHelper.getDomainType(collection.getCollectionTypeCode())
        .orElseThrow(() -> new ImportSnapshotException("Unknown domain type " + collection.getCollectionTypeCode()));
    return new DomainWrapper(element, type);
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    Frame frame = frames.peek();
    String name = PathUtils.getLastElement(file);
    if (frame.kind == Kind.ELEMENT && name.equals(DomainSupportedFiles.INFO.getFileName())) {
      infoProcessor.process(frame.element, file);
    } else if (frame.kind == Kind.ELEMENT && name.equals(DomainSupportedFiles.ATTRIBUTES.getFileName())) {
      attributeProcessor.process(frame.element, file);
    } else if (frame.kind == Kind.REFERENCE && name.equals(DomainSupportedFiles.REFERENCE.getFileName())) {
      referenceProcessor.process(frame.element, file);
    }
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
    if (exc != null) {
      throw exc;
    }
    frames.pop();
    return FileVisitResult.CONTINUE;
  }
}
