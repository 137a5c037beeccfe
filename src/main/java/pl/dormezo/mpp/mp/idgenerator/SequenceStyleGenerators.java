/*
 * Builds one SequenceStyleGenerator per configured sequence at construction and hands them out by
 * Sequences key. All of them share a single IdentifierDao over the "dataSource" bean. The map is
 * filled once in the constructor and only read afterwards.
 */
package pl.dormezo.mpp.mp.idgenerator;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Ta klasa udostępnia generatory dla wybranych sekwencji. Generatory są inicjalizowane jednorazowo.
 */
@Component
public class SequenceStyleGenerators {

    private final Map<Sequences, SequenceStyleGenerator> sequenceStyleGenerators;

    @Autowired
    public SequenceStyleGenerators(@Qualifier("dataSource") DataSource dataSource) {
        this.sequenceStyleGenerators = new HashMap<>();
        // One DAO serves all three generators; each generator gets its sequence name and
        // allocation size from the enum.
        IdentifierDao dao = new IdentifierDaoImpl(dataSource);

        Sequences sequence = Sequences.PARAMETER_ENTRY;
        this.sequenceStyleGenerators.put(sequence, new SequenceStyleGenerator.DefaultSequenceStyleGenerator(sequence.getSequenceName(), sequence.getAllocationSize(), dao));

        sequence = Sequences.WORK_SESSION_ELEMENT_GROUP;
        this.sequenceStyleGenerators.put(sequence, new SequenceStyleGenerator.DefaultSequenceStyleGenerator(sequence.getSequenceName(), sequence.getAllocationSize(), dao));

        sequence = Sequences.EXTERNAL_STORAGE;
        this.sequenceStyleGenerators.put(sequence, new SequenceStyleGenerator.DefaultSequenceStyleGenerator(sequence.getSequenceName(), sequence.getAllocationSize(), dao));
    }

    public SequenceStyleGenerator get(Sequences sequence) {
        // All three enum constants are registered above, so only a null argument yields null.
        return sequenceStyleGenerators.get(sequence);
    }
}
