/*
 * Builds a two-column grid, caption on the left and value on the right, for six license
 * properties. Dates are formatted as year-month-day through a pooled formatter, and null values
 * show as empty labels.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;

import java.util.Date;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import pl.dormezo.mpp.ui.Messages;

/**
 * The read-only details of a license: one caption and value row per property.
 */
final class LicenseLayoutUtils {

  private static final String DATE_FORMAT = "yyyy-MM-dd";

  private LicenseLayoutUtils() {
  }

  static GridLayout createDetailsLayout(LicenseDto license) {
    // Two columns by six rows: addComponents fills cells left to right, so each addRow call takes
    // exactly one row, in call order.
    GridLayout layout = new GridLayout(2, 6);
    layout.setSpacing(true);
    addRow(layout, "license.properties.licenseNumber", license.getLicenseNumber());
    addRow(layout, "license.properties.licensee", license.getLicensee());
    addRow(layout, "license.properties.validFrom", format(license.getValidFrom()));
    addRow(layout, "license.properties.validTo", format(license.getValidTo()));
    addRow(layout, "license.properties.permittedCpuCores", license.getPermittedCpuCores());
    addRow(layout, "license.properties.specialConditions", license.getSpecialConditions());
    return layout;
  }

  private static void addRow(GridLayout layout, String captionKey, Object value) {
    layout.addComponents(new Label(Messages.message(captionKey)), new Label(value == null ? "" : String.valueOf(value)));
  }

  private static String format(Date date) {
    // Returns null for a missing date, which addRow then shows as an empty label.
    return date == null ? null : SimpleDateFormatPool.get(DATE_FORMAT).format(date);
  }
}
