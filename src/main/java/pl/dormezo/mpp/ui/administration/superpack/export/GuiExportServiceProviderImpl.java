/*
 * Spring service named guiExportServiceProvider that keeps the export services inherited from
 * ExportServiceProviderImpl and adds the filter serializator.
 */
package pl.dormezo.mpp.ui.administration.superpack.export;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.superpack.export.ExportServiceProviderImpl;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;

/**
 * The export service provider of the superpack screens and REST download ("guiExportServiceProvider").
 */
@Service("guiExportServiceProvider")
public class GuiExportServiceProviderImpl extends ExportServiceProviderImpl implements GuiExportServiceProvider {
    /**
     * Field injection: Spring sets this after construction, so an instance made with new returns
     * null from the getter.
     */
    @Autowired
    private FilterSerializator filterSerializator;

    @Override
    public FilterSerializator getFilterSerializator() {
        return filterSerializator;
    }
}
