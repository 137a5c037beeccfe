/*
 * Contract for counting, reading, editing and deleting rows of one parameter's matrix, addressed
 * by parameter id and entry id, with optional filters and a flush of pending changes.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.List;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;

public interface ParameterMatrixDao {

	int count(int paramId, MatrixFilter filter, boolean useLike);

	List<String> findLevelValues(int paramId, int levelNo);

	void updateCell(int pid, int paramEntryId, int levelNo, String value, ParameterDto param);

	ParameterEntry findAndCheckEntry(int pid, int paramEntryId);


	void deleteRow(int pid, int paramEntryId);
	void truncate(int pid);

	void truncate(int paramId, MatrixFilter filter);

	void flush();

}
