/*
 * Key–value preference of a user, with Lombok-generated accessors, equality and hashing.
 */
package pl.dormezo.mpp.mp.api.dto.authorization;

import java.io.Serializable;

import lombok.Data;

@Data
public class SystemUserPreference implements Serializable {

    private Integer id;
    private String key;
    private String value;
}
