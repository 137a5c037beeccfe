package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;

/**
 * A profile, region or region version that a {@link ProfileVisitor} walks through.
 */
public interface ProfileVisitable {

    void accept(ProfileVisitor visitor) throws IOException;
}
