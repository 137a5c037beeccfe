package pl.dormezo.hyperon.common.infrastructure;

/**
 * Maps a domain object to its infrastructure form (persistence, XML) and back.
 *
 * @param <D> domain type
 * @param <I> infrastructure type
 */
public interface DomainMapper<D, I> {

    D mapToDomain(I infrastructureObject);

    I mapFromDomain(D domainObject);
}
