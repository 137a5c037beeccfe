/*
 * Imports users from the first sheet of an XLSX workbook in two passes. The validation pass checks
 * the sheet name and the first header cell against localized labels and counts the data rows into
 * total. The import pass reads the file again, skips the header and turns each row of seven cells
 * into a user for the import chain. A failure while parsing or in the chain is counted and
 * recorded as an error status for that row only, and the loop goes on. After the last row, the
 * chain's statuses and a summary of all counters are added.
 */
package pl.dormezo.mpp.imports.user;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.ImportException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;

public class MassUserImporter extends AbstractMassImporter implements MassImporter {
	private static final Logger log = LoggerFactory.getLogger(MassUserImporter.class);
	private final UserManagementService userService;
	private ProgressListener progressListener;
	private SystemRoleManagementService roleService;
	/**
	 * Number of data rows below the header, counted during validation and sent to the progress
	 * listener as the file total.
	 */
	private int total;
	private final UsersImportChain importChain;

	/**
	 * Counters shared by every row this instance imports; nothing resets them, so they hold the
	 * figures for the summary built after the file.
	 */
	private int errorsCount = 0;
	private int rowsCount = 0;


	public MassUserImporter(String uploadedFilename,
							UserManagementService userService,
							SystemRoleManagementService roleService,
							ImportResultHandler handler) {
		super(uploadedFilename, handler, AbstractImporter.ValidationLevel.GLOBAL);
		this.roleService = roleService;
		this.userService = userService;
		// The chain is built once here and keeps its statuses and counts across every row passed
		// to it.
		this.importChain = new UsersImportChain(userService);
	}

	@Override
	protected boolean isIncorrectFileFormat(InputStream stream, String filename) {
		try {
			XSSFWorkbook workbook = new XSSFWorkbook(stream);
			DataFormatter formatter = new DataFormatter();
			XSSFSheet sheet = workbook.getSheetAt(0);
			Iterator<Row> rowIterator = sheet.iterator();
			// An empty sheet leaves row null, which invalidFormat treats as an incorrect format.
			Row row = rowIterator.hasNext() ? rowIterator.next() : null;
			workbook.close();
			if (invalidFormat(formatter, sheet, row)) {
				importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename),
						Messages.message("import.incorrectFileFormat"),
						false,
						ImportStatus.FileImportStatus.Phase.VALIDATION,
						ImportStatus.FileImportStatus.Status.ERROR));
				return true;
			}
			// Counts only the rows after the header, so a header followed by 3 users gives total
			// 3.
			total = 0;
			while (rowIterator.hasNext()) {
				total++;
				rowIterator.next();
			}
			return false;
		} catch (IOException e) {
			log.error("", e);
			importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename),
					Messages.message("import.fileError"),
					false,
					ImportStatus.FileImportStatus.Phase.VALIDATION,
					ImportStatus.FileImportStatus.Status.ERROR));
			return true;
		}
	}

	@Override
	protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException {
		importData(fileName);
	}

	@Override
	protected void importData(String fileName) throws IOException {
		// A missing file is only logged as a warning, so no summary status is added for it.
		try (FileInputStream stream = new FileInputStream(fileName)) {
			importData(stream);
			collectImportStatuses();
		} catch (FileNotFoundException e) {
			log.warn("could not find file:{}", fileName, e);
		}
	}

	private void collectImportStatuses() {
		importStatus.addAll(importChain.getAllStatuses());
		int totalRejected = importChain.getRejectedCount();
		int totalErrors = errorsCount;
		ImportStatus.FileImportStatus summary = new ImportStatus.FileImportStatus(
				Messages.message("settings.users.export.usersSheet"),
				Messages.message("settings.users.import.summary",
						new Object[]{rowsCount, totalErrors, totalRejected, importChain.getNewUsersCount(), importChain.getModifiedUsersCount(),
						importChain.getUnchangedUsersCount()}
				),
				true,
				ImportStatus.FileImportStatus.Phase.IMPORT,
				ImportStatus.FileImportStatus.Status.INFO
		);
		importStatus.addFileStatus(summary);
	}

	@Override
	public void updateImportStatus(String fileName, int totalCount) {
		if (progressListener != null) {
			// The listener gets the row count from validation, not the totalCount argument.
			progressListener.nextFile(fileName, total);
		}
	}

	@Override
	protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
		if (progressListener != null) {
			progressListener.nextFile(Messages.message("import.validationStatus",
					new Object[]{FilenameUtils.getName(filename), activeFile, howManyEntries}));
		}
	}

	@Override
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public boolean isDetailProgressActive() {
		return false;
	}

	@Override
	public void setDetailProgressListener(IntegerProgressListener progressListener) {
	}

	@Override
	public boolean showFinishResults() {
		return true;
	}

	@Override
	public String getObjectHeader() {
		return "settings.users.import.object.header";
	}

	/**
	 * The format is wrong when the sheet has no rows, when its name matches none of the localized
	 * users sheet names, or when the first header cell matches none of the localized login column
	 * labels.
	 */
	private boolean invalidFormat(DataFormatter formatter, XSSFSheet sheet, Row row) {
		return row == null || !Messages.multiMessage("settings.users.export.usersSheet")
				.contains(
						sheet.getSheetName()
				) || !Messages.multiMessage("settings.users.export.columns.login")
				.contains(
						formatter.formatCellValue(row.getCell(0))
				);
	}

	private void importData(InputStream stream) throws IOException {
		try (XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
			DataFormatter formatter = new DataFormatter();
			XSSFSheet sheet = workbook.getSheetAt(0);
			Iterator<Row> rowIterator = sheet.iterator();
			// Skips the header row that validation checked.
			rowIterator.next();
			while (rowIterator.hasNext()) {
				importUser(formatter, sheet, rowIterator);
			}
		}
	}

	private void importUser(DataFormatter formatter, XSSFSheet sheet, Iterator<Row> rowIterator) {
		Row row = null;
		SystemUser user = null;
		String[] rowToSave = null;
		try {
			row = rowIterator.next();
			rowsCount++;
			// Only the first seven cells are read, in the order login, first name, last name,
			// email, password, status and roles. A missing cell is formatted as an empty string.
			rowToSave = new String[7];
			for (int i = 0; i < rowToSave.length; i++) {
				rowToSave[i] = formatter.formatCellValue(row.getCell(i));
			}
			user = rowToUser(rowToSave);
			tryImportUser(user);
		} catch (RuntimeException e) {
			log.error("error parsing user row", e);
			errorsCount++;
			importStatus.addFileStatus(new ImportStatus.FileImportStatus(
							sheet.getSheetName(),
							e,
							Messages.message("settings.users.import.errorParsingRow",
									new Object[]{StringUtils.join(row, ","), e.getMessage()}
							),
							ImportStatus.FileImportStatus.Phase.IMPORT,
							ImportStatus.FileImportStatus.Status.ERROR)
			);
		} finally {
			// Runs for failed rows as well, so progress moves on once for each row.
			updateProgressBar(user, rowToSave);
		}
	}

	/**
	 * A failure inside the chain is counted in errorsCount. This is separate from users the chain
	 * rejects, which the chain counts itself.
	 */
	private void tryImportUser(SystemUser user) {
		try {
			importChain.processNext(user);
		} catch (RuntimeException e) {
			log.error("error validating user " + user, e);
			errorsCount++;
			importStatus.addFileStatus(
					new ImportStatus.FileImportStatus(Messages.message("settings.users.export.usersSheet"),
							e,
							Messages.message("settings.users.import.errorImportingUser", new Object[]{user}),
							ImportStatus.FileImportStatus.Phase.IMPORT,
							ImportStatus.FileImportStatus.Status.ERROR)
			);
		}
	}

	private void updateProgressBar(SystemUser user, String[] rowToSave) {
		try {
			String login;
			// The progress label is the parsed login if there is one, otherwise the raw first
			// cell, otherwise the sheet label.
			if (user != null && user.getLogin() != null) {
				login = user.getLogin();
			} else if (rowToSave != null && rowToSave[0] != null) {
				login = rowToSave[0];
			} else {
				login = Messages.message("settings.users.export.usersSheet");
			}
			updateImportStatus(login, 1);
		} catch (RuntimeException e) {
			log.error("error updating progress bar", e);
		}
	}

	private SystemUser rowToUser(String[] row) {
		SystemUser user = new SystemUser();
		user.setLogin(row[0]);
		user.setFirstName(row[1]);
		user.setLastName(row[2]);
		user.setEmail(row[3]);
		user.setPassword(parsePassword(row[4]));
		// valueOf needs the exact constant name and throws for a blank or misspelled value.
		// importUser then reports it as a row error.
		user.setStatus(UserStatus.valueOf(row[5]));
		user.setRoles(parseRoles(row[6]));
		return user;
	}

	private String parsePassword(String value) {
		if (isPasswordHashed(value)) {
			// Strips the braces and stores the rest as it is, so "{abc}" becomes "abc" without
			// encoding.
			return value.substring(1, value.length() - 1);
		}
		// Any other value is treated as plain text and encoded by the user service.
		return userService.passwordEncode(value);
	}

	// a password wrapped in braces is taken as an already encoded hash
	private boolean isPasswordHashed(String value) {
		return value.startsWith("{"/*NON-NLS*/) && value.endsWith("}"/*NON-NLS*/);
	}

	private Set<SystemRole> parseRoles(String value) {
		Set<SystemRole> roles = new HashSet<>();
		// Codes are separated by commas and blank pieces are skipped. For example, "ADMIN, ,USER"
		// yields ADMIN and USER, and an empty cell yields no roles.
		for (String roleCode : value.split(",")) {
			if (!StringUtils.isBlank(roleCode)) {
				roleCode = StringUtils.trimToEmpty(roleCode);
				SystemRole role = roleService.getRoleByCode(roleCode);
				if (role == null) {
					log.warn("Role not found: {}", roleCode);
					// A single unknown code fails the whole row.
					throw new ImportException(Messages.message("settings.users.import.roleNotFound", new Object[]{roleCode}));
				}
				roles.add(role);
			}
		}
		return roles;
	}

}
