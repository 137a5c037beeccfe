package pl.dormezo.mpp.mp.dao.es;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.mp.ExternalStorage;

/**
 * External storage rows; writing and deleting in bulk is done by {@link ExternalStorageRepositoryImpl}.
 */
public interface ExternalStorageRepository extends CrudRepository<ExternalStorage, Integer>, ExternalStorageCustom {
}
