package pl.dormezo.mpp.exports;

import pl.dormezo.mpp.utils.Messages;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.ExportType;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;

/**
 * The Class DomainXMLExporter.
 */
public class DomainXMLExporter extends AbstractXMLExporter<DomainDefinition> {

  private DomainExpImpService exportService;

  private Integer productId;

  private boolean onlyDefinition = false;

  private volatile boolean canceled;

  private String profileCode;

  /**
   * Instantiates a new domain XML exporter.
   *
   * @param exportService the export service
   * @param profileCode   the profile code
   */
  public DomainXMLExporter(DomainExpImpService exportService, String profileCode) {
    this.exportService = exportService;
    this.profileCode = profileCode;
  }

  /**
   * Instantiates a new domain XML exporter.
   *
   * @param exportService the export service
   * @param profileCode   the profile code
   * @param productId     the product id
   */
  public DomainXMLExporter(DomainExpImpService exportService, String profileCode,
                           Integer productId) {
    this(exportService, profileCode);
    this.productId = productId;
  }

  /**
   * Instantiates a new domain XML exporter.
   *
   * @param exportService   the export service
   * @param profileCode     the profile code
   * @param onlyDefinition the only definition
   */
  public DomainXMLExporter(DomainExpImpService exportService,
                           String profileCode, boolean onlyDefinition) {
    this(exportService, profileCode);
    this.onlyDefinition = onlyDefinition;
  }

  @Override
  public void createRootElement(ProgressListener progressListener, String currentProfileCode) {
    progressListener.nextFile(Messages.message("domain.export.step1"));
    // A non-null productId makes this a single-product export even when onlyDefinition is set; see
    // createDomainDefinition.
    rootElement = createDomainDefinition(productId, onlyDefinition);
    rootElement.setDomainTypes(exportService.findTypes(profileCode));

    // Cancellation is checked only here, after types are loaded. A cancel here returns a root with
    // types but no elements, and steps 2 and 3 are not reported.
    if (canceled) {
      return;
    }

    progressListener.nextFile(Messages.message("domain.export.step2"));
    // A definition-only export carries domain types but no elements. productId may be null here,
    // which is the all-products export.
    if (!onlyDefinition) {
      rootElement.setDomainElements(exportService.findAllElements(profileCode, productId,
          currentProfileCode));
    }
    progressListener.nextFile(Messages.message("domain.export.step3"));
  }

  private DomainDefinition createDomainDefinition(Integer productId, boolean onlyDefinition) {
    DomainDefinition dd = new DomainDefinition();
    // Precedence is productId, then onlyDefinition, then ALL. The constructors set at most one of
    // the two, so each exporter gets exactly one type.
    if (productId != null) {
      dd.setExportType(ExportType.SINGLE_PRODUCT);
    }
    else if (onlyDefinition) {
      dd.setExportType(ExportType.DEFINITION_ONLY);
    }
    else {
      dd.setExportType(ExportType.ALL);
    }
    return dd;
  }

  @Override
  protected String getRootElementName() {
    return "domainDefinition";
  }

  @Override
  protected Class getRootElementClass() {
    return DomainDefinition.class;
  }

  @Override
  public void setCancel() {
    canceled = true;
  }
}
