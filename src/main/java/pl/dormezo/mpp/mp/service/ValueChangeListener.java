package pl.dormezo.mpp.mp.service;

/** Told of a new value (e.g. progress of an export) and its kind. */
@FunctionalInterface
public interface ValueChangeListener {

    void valueChanged(String value, ValueTypeEnum type);
}
