// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.provider;

import io.oblevik.runtime.core.Jdbc;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MpScheduleProvider {
  private final Jdbc jdbc;
  private volatile List<Map<String, Object>> schedule;

  public MpScheduleProvider(Jdbc jdbc) {
    this.jdbc = jdbc;
  }

  public void reload() {
    schedule = jdbc.query("select r.profile_code, r.code, rv.versionnumber, s.validfrom from @regionversionschedule s"
        + " join @regionversion rv on rv.id = s.regionversion_id join @region r on r.id = rv.region_id order by s.validfrom desc");
  }

  public String getScheduledVersion(String profile, String region, Date date) {
    if (schedule == null) {
      reload();
    }
    return schedule.stream().filter(s -> region.equals(s.get("code")) && (profile == null || profile.equals(s.get("profile_code")))
        && !((Date) s.get("validfrom")).after(date)).map(s -> (String) s.get("versionnumber")).findFirst().orElse(null);
  }
}
