package pl.dormezo.mpp.ui.administration.superpack.export;

import pl.dormezo.mpp.superpack.export.ExportServiceProvider;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;

/**
 * Export services plus the serializator that reads the filters of pack steps.
 */
public interface GuiExportServiceProvider extends ExportServiceProvider {

    FilterSerializator getFilterSerializator();
}
