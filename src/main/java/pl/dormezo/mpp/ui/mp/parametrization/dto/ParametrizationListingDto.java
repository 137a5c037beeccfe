/*
 * Holds one listing row as a plain data holder. Lombok's @Data generates its getters, setters,
 * equals, hashCode and toString.
 */
package pl.dormezo.mpp.ui.mp.parametrization.dto;

import java.time.LocalDate;
import java.util.Collection;

import lombok.Data;

/**
 * Row of the parameter and function listings.
 */
@Data
public class ParametrizationListingDto {

    private int id;
    private boolean head;
    private String code;
    private String region;
    private Collection<String> tags;
    private LocalDate lastModified;
    private String lastModifiedAsString;
}
