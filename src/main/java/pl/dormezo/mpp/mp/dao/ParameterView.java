/*
 * Projection exposing only a parameter's id, name and head flag.
 */
package pl.dormezo.mpp.mp.dao;

public interface ParameterView {

	int getId();

	String getName();

	boolean isHead();
}
