/*
 * Lists each sequence the id generators use, pairing its database sequence name with an allocation
 * size; every constant uses 50.
 */
package pl.dormezo.mpp.mp.idgenerator;

/**
 * Ten typ wyliczeniowy pełni rolę konfiguracji dostępnych sekwencji.
 */
public enum Sequences {
    PARAMETER_ENTRY("SEQ_PARAMETER_ENTRY", 50),
    WORK_SESSION_ELEMENT_GROUP("SEQ_WORK_SESSION_ELEMENT_GROUP", 50),
    EXTERNAL_STORAGE("SEQ_EXTERNAL_STORAGE", 50);

    private final String sequenceName;
    /**
     * Passed to each generator as its allocation size when SequenceStyleGenerators builds them.
     */
    private final int allocationSize;

    public String getSequenceName() {
        return sequenceName;
    }

    public int getAllocationSize() {
        return allocationSize;
    }

    Sequences(String sequenceName, int allocationSize) {
        this.sequenceName = sequenceName;
        this.allocationSize = allocationSize;
    }
}
