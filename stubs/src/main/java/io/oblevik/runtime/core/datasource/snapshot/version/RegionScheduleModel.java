// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.version;

import java.util.Date;

import com.univocity.parsers.annotations.Format;
import com.univocity.parsers.annotations.Parsed;

import lombok.Data;

/** One row of a region schedule CSV. */
@Data
public class RegionScheduleModel {
  @Parsed
  private String number;
  @Parsed
  private String description;
  @Parsed
  @Format(formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"})
  private Date validFrom;
  @Parsed
  @Format(formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"})
  private Date validTo;
  @Parsed
  @Format(formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"})
  private Date editableTo;
}
