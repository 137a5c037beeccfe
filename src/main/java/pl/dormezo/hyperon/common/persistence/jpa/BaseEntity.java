package pl.dormezo.hyperon.common.persistence.jpa;

import javax.persistence.MappedSuperclass;

/**
 * Base of the persistent entities; each entity maps its own id column.
 */
@MappedSuperclass
public abstract class BaseEntity {

    public abstract int getId();
}
