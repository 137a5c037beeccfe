package pl.dormezo.mpp.mp.service.domain;

import java.util.List;

import pl.dormezo.mpp.imports.AbstractImportStatus;
import pl.dormezo.mpp.imports.domain.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainElements;
import pl.dormezo.mpp.imports.xml.domain.DomainTypes;

/**
 * Produces the XML structures for domain elements and types and answers lookups needed by import
 * and export.
 */
public interface DomainExpImpService {
    /**
     * The product id narrows the export to one product.
     */
    DomainElements findAllElements(String profile, Integer productId, String currentProfileCode);
    DomainTypes findTypes(String profile);

    /**
     * Get list of region codes from single profile.
     *
     * @param profile              optional profile code
     * @param currentProfileCode   optional profile code
     *
     * @return list of region codes
     */
    List<String> getRegionCodes(String profile, String currentProfileCode);

    /**
     * Get current root domain type code.
     *
     * @param profile              optional profile code
     * @param currentProfileCode   optional profile code
     *
     * @return root domain type code
     */
    String getCurrentRootTypeCode(String profile, String currentProfileCode);

    DomainImportStatus importDomain(DomainDefinition domainDefinition, ImportConfiguration importConfiguration, int howMany);

    AbstractImportStatus validateDefinition(DomainDefinition domainDefinition, String profileCode);
}
