/*
 * Groups an id, validity dates, number, licensee, core limit and conditions; every field is an
 * object type, so any field the builder omits stays null.
 */
package io.oblevik.core.license.application.services.dto;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class LicenseDto {
    private Integer id;
    private Date validFrom;
    private Date validTo;
    private String licenseNumber;
    private String licensee;
    private Integer permittedCpuCores;
    private String specialConditions;
}
