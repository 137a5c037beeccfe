/*
 * Maps an extension area to a new, empty provider: DOMAIN_ATTRIBUTE and SCHEDULE are supported,
 * and any other area throws UnsupportedOperationException. Each call returns a new instance, and
 * ExtensionComponentProvider keeps one per area.
 */
package pl.dormezo.mpp.ui.extension;

class ExtensionAreaComponentProviderFactory {

    private ExtensionAreaComponentProviderFactory() {
        throw new UnsupportedOperationException("util class");
    }

    static ExtensionAreaComponentProvider createProvider(ExtensionArea extensionArea) {
        switch (extensionArea) {
            case DOMAIN_ATTRIBUTE:
                return new DomainAttrExtensionComponentProvider();
            case SCHEDULE:
                return new ScheduleExtensionComponentProvider();
            default:
                throw new UnsupportedOperationException(extensionArea + " not implemented");
        }
    }
}
