/*
 * Reads a snapshot file through the converter and copies the element name it holds onto the
 * wrapped domain element.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain.processor;

import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainElementWrapper;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainWrapper;

@Slf4j
public class InfoProcessor {

    private SnapshotModelConverter<DomainElementWrapper> converter;

    public InfoProcessor(final SnapshotModelConverter<DomainElementWrapper> converter) {
        this.converter = converter;
    }

    public void process(final DomainWrapper domainWrapper, final Path file) throws IOException {
        final DomainElementWrapper model;
        try {
            model = converter.createModel(file);
        } catch (IllegalStateException e) {
            log.error(e.getMessage(), e);
            return;
        }
        String nameFromFile = model.getName();
        // A null or empty name never clears the current one, but any non-empty name overwrites it,
        // so the last such file processed wins.
        if (!Strings.isNullOrEmpty(nameFromFile)) {
            final DomainElement domainElement = domainWrapper.getDomainElement();
            domainElement.setName(nameFromFile);
        }
    }
}
