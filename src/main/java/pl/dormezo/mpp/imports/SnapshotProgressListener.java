package pl.dormezo.mpp.imports;

import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Told when the import of each snapshot element starts and ends.
 */
public interface SnapshotProgressListener {

    void onStartElementImport(SnapshotElement element);

    void onFinishElementImport(SnapshotElement element);
}
