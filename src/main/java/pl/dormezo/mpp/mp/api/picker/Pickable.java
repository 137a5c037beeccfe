/*
 * Contract for items that expose an id, a name, and who last modified them and when.
 */
package pl.dormezo.mpp.mp.api.picker;

import java.util.Date;

/**
 * Pickable item.
 *
 */
public interface Pickable {

    Integer getId();

    String getName();

    String getModifiedBy();

    Date getModifiedDate();
}
