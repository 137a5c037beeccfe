/*
 * Projection of an entry exposing its parameter name, first level value and id.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

public interface ParameterEntryView {

    String getParameterName();

    String getLevel1();

    int getId();
}
