/*
 * Builds a model from a snapshot file with the injected converter and copies its attribute lists
 * onto the wrapped domain element. Plain attributes and extra (local) attributes are handled
 * separately. Each is filled only when the element has none yet and the model list has entries, so
 * the first file processed for an element sets them.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain.processor;

import java.io.IOException;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

import pl.dormezo.mpp.imports.xml.domain.DomainAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttributes;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainElementAttributesWrapper;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainAttributeMapper;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainExtraAttributeMapper;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainWrapper;

@Slf4j
public class AttributeProcessor {

    private SnapshotModelConverter<DomainElementAttributesWrapper> converter;

    public AttributeProcessor(final SnapshotModelConverter<DomainElementAttributesWrapper> converter) {
        this.converter = converter;
    }

    public void process(final DomainWrapper domainWrapper, final Path file) throws IOException {
        final DomainElementAttributesWrapper model;
        // A conversion failure reported as IllegalStateException is logged and the file is
        // skipped, leaving the element unchanged; an IOException still reaches the caller.
        try {
            model = converter.createModel(file);
        } catch (IllegalStateException e) {
            log.error(e.getMessage(), e);
            return;
        }
        final DomainElement domainElement = domainWrapper.getDomainElement();

        // The null check keeps attributes that are already set, and a null or empty model list
        // leaves the element with no attribute container rather than an empty one.
        if (domainElement.getDomainAttributes() == null &&
                CollectionUtils.isNotEmpty(model.getAttr())) {
            final DomainAttributes domainAttributes = new DomainAttributes();
            domainAttributes.getDomainAttribute().addAll(DomainAttributeMapper.transformFrom(model.getAttr()));
            domainElement.setDomainAttributes(domainAttributes);
        }
        if (domainElement.getDomainExtraAttrs() == null &&
                CollectionUtils.isNotEmpty(model.getLocalAttr())) {
            final DomainExtraAttributes extraAttributes = new DomainExtraAttributes();
            extraAttributes.getDomainExtraAttr().addAll(DomainExtraAttributeMapper.transformFrom(model.getLocalAttr()));
            domainElement.setDomainExtraAttrs(extraAttributes);
        }
    }
}
