/*
 * Validates each incoming row against the parameter's levels and adds the valid rows as entries to
 * a buffer owned by the caller. The handler imports and clears the buffer each time it reaches
 * 2000 entries; the caller must import what is left at the end. Errors and success counts go into
 * the shared result, keyed by currentRow. currentRow starts at 0 and is advanced on every call,
 * including for skipped rows, so it tracks the position in the input.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import static pl.dormezo.mpp.utils.Messages.message;
import static java.util.Objects.nonNull;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.service.ExcelRowHandler;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.utils.validation.ParameterEntryValidator;

class ImportParameterEntryRowHandlerImpl implements ExcelRowHandler {

	private static final int BUFFER_SIZE = 2000;

	private final ParameterEntryExcelImportService excelImportService;

	/**
	 * Shared with the executor, which imports whatever remains here after the last row.
	 */
	private final List<ParameterEntry> buffer;
	private final ParameterDto param;
	private final ParameterEntryImportResult entryImportResult;
	private final ParameterEntryValidator validator;
	/**
	 * Optional; null unless withListener was called, in which case flushes report no progress.
	 */
	private IntegerProgressListener listener;

	private final int expectedColCount;
	private final int totalRowCount;
	private int currentRow;

	ImportParameterEntryRowHandlerImpl(EntriesConfiguration entriesConfiguration,
		ParameterDto param,
		ParameterEntryImportResult importResult,
		ParameterEntryExcelImportService excelImportService,
		Set<Dictionary> dictionaries) {

		this.buffer = entriesConfiguration.getBuffer();
		this.totalRowCount = entriesConfiguration.getTotalRows();
		this.param = param;
		// One column per parameter level; rows are resized to this count.
		this.expectedColCount = param.getLevelCount();
		this.entryImportResult = importResult;
		this.excelImportService = excelImportService;
		this.validator = new ParameterEntryValidator(param, dictionaries);
	}

	ImportParameterEntryRowHandlerImpl withListener(IntegerProgressListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void onRow(String[] row) {
		// A result of 0 means the row has no cells. Rows whose length differs from the
		// level count are resized to it: short rows are padded with nulls and cells past the count
		// are dropped.
		int filledRow = EntryHelper.rightTrimLength(row, this.expectedColCount);
		if (filledRow > 0 && row.length != expectedColCount) {
			row = Arrays.copyOf(row, this.expectedColCount);
		}

		// Rows with no cells, or whose cells are all null or empty after resizing, are skipped
		// without an error, but they still advance currentRow.
		if (filledRow > 0 && !isEmpty(row)) {
			try {
				// A failed check records an error and the loop goes on, so one row can collect
				// several errors. An exception stops the remaining checks for that row and is
				// recorded as an error instead.
				for (int i = 0; i < row.length; i++) {
					if (!this.validator.isValidType(row[i], i)) {
						String m1 = message("common.row", currentRow);
						ParameterLevelDto parameter = this.param.getAllLevels().get(i);
						String m2 = message(
							"parametrization.parameters.import.error.incorrectEntryType", row[i], parameter.getType());
						String message = StringUtils.joinWith(". ", m1, m2);
						this.entryImportResult.addError(currentRow, message);
					}

					if (!this.param.isCacheable() && !this.validator.isValidNonMemoryIndexAttribute(row[i], i)) {
						this.entryImportResult.addError(currentRow, message(
							"parametrization.parameters.import.error.nonMemory.illegalDontCareSymbolCellValue",
							currentRow));
					}
				}

			} catch (Exception e) {
				entryImportResult.addError(currentRow,
					message("common.row", currentRow) + ": " + e.getMessage());
			}

			// A row is buffered only if no error was recorded for it. Trimming happens after
			// validation, so the checks see the untrimmed values.
			if (!entryImportResult.containsErrors(currentRow)) {
				row = EntryHelper.trimEntryValues(row);
				this.buffer.add(new ParameterEntry(row));
				entryImportResult.addPositiveImportResult();

				if (this.buffer.size() >= BUFFER_SIZE) {
					importEntriesFromBuffer();
				}
			}
		}
		currentRow++;
	}

	private boolean isEmpty(String[] row) {
		for (String cell : row) {
			if (!StringUtils.isEmpty(cell)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Progress is reported before the import, with currentRow still pointing at the row that
	 * filled the buffer. The buffer is cleared afterwards, so the executor never imports the same
	 * entries twice.
	 */
	private void importEntriesFromBuffer() {
		if (nonNull(listener)) {
			listener.nextStep(this.currentRow, this.totalRowCount);
		}
		this.excelImportService.importEntries(this.param, this.buffer);
		this.buffer.clear();
	}

	@Getter
	static class EntriesConfiguration {

		final List<ParameterEntry> buffer;
		final int totalRows;

		public EntriesConfiguration(List<ParameterEntry> buffer, int totalRows) {
			this.buffer = buffer;
			this.totalRows = totalRows;
		}
	}
}
