/*
 * Immutable settings shared by one Excel import run: a listener for per-parameter progress, the
 * status that collects per-file results, and a flag named breakIfError.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.service.IntegerProgressListener;

@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public final class ExcelImportProperties {
	private final IntegerProgressListener detailProgressListener;
	private final ImportStatus importStatus;
	private final boolean breakIfError;
}
