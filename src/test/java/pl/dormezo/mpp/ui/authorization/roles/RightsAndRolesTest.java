/*
 * Tests of system rights and roles, partly through the services and partly through the UI opened
 * by UiTestSupport. The service tests save a right and read it back, link a role to users through
 * a presenter built without a view, and import a workbook that has only a "Roles" sheet. The UI
 * tests show a right's or role's details through an EventBus event and press buttons by their
 * position in getButtons(). Because of that, the button order noted in each test must match the
 * view.
 */
package pl.dormezo.mpp.ui.authorization.roles;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.data.HasValue;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.imports.role.MassRoleImporter;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.authorization.rights.SystemRightDetailsPresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;

/**
 * A new right is listed with its date and a right with the roles that hold it; a role's details find its
 * users among all users, and a user taken off there loses the role; a roles file that fails while imported shows
 * the error; a stored right's details open read-only, and cancel after a refused duplicate code brings back the
 * right or role as it was.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class RightsAndRolesTest {

    @Autowired
    private SystemRightService rights;
    @Autowired
    private SystemRoleManagementService roles;
    @Autowired
    private UserManagementService users;
    @Autowired
    private ApplicationContext ctx;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    void newRightHasItsDateAndRightsTheirRoles() {
        // The right is saved with an empty set of roles.
        rights.save(new SystemRightDto("T_NEW_RIGHT"), Set.of());

        assertThat(rights.getRights()).filteredOn(r -> r.getCode().equals("T_NEW_RIGHT")).singleElement()
                .satisfies(r -> assertThat(r.getCreateDate()).isNotNull());
        // This relies on the test data holding a right "PAR_R" that role "ADMIN" has.
        assertThat(rights.getRights()).filteredOn(r -> r.getCode().equals("PAR_R")).singleElement()
                .satisfies(r -> assertThat(r.getRoles()).extracting(SystemRole::getCode).contains("ADMIN"));
    }

    @Test
    void roleDetailsShowItsUsersAndTakeOneOff() {
        // The first constructor argument is null, and only presenter calls that work without it
        // are made.
        SystemRoleManagementPresenter presenter = new SystemRoleManagementPresenter(null, roles, users, rights);
        SystemRole role = new SystemRole();
        role.setCode("T_ROLE");
        presenter.saveOrUpdate(role);
        // Starting from no users, every user is given the role.
        presenter.saveUserRoleRelations(Set.of(), new HashSet<>(presenter.getAllUsers()), role);

        // The role's stored users must be exactly all users: containsAll plus the same size.
        Set<SystemUser> shown = roles.getRoleByCode("T_ROLE").getUsers();
        assertThat(presenter.getAllUsers()).containsAll(shown).hasSameSizeAs(shown);
        // Every user except "system" is kept.
        Set<SystemUser> kept = presenter.getAllUsers().stream().filter(u -> !u.getLogin().equals("system")).collect(Collectors.toSet());
        // Passing the current users as the old set and the kept set as the new one takes the role
        // off "system" only.
        presenter.saveUserRoleRelations(shown, kept, role);

        assertThat(roles.getRoleByCode("T_ROLE").getUsers()).extracting(SystemUser::getLogin).contains("admin").doesNotContain("system");
    }

    @Test
    void rolesFileWithoutItsRightsSheetShowsTheError(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("roles.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            // The workbook has one sheet, "Roles", with a single "Code" header cell.
            book.createSheet("Roles").createRow(0).createCell(0).setCellValue("Code");
            book.write(out);
        }
        // The last constructor argument is passed as null.
        MassRoleImporter importer = new MassRoleImporter(file.toString(), roles, rights, null);
        importer.processUploadedFile();
        assertThat(importer.getImportStatus().getException()).isNotNull();
    }

    @Test
    void storedRightOpensReadOnly() {
        AbstractPanelView view = open(storedRight("T_RO_RIGHT"));
        // Every AbstractField in the view must be read-only. The view's only TwinColSelect is
        // checked separately and must be read-only too.
        assertThat(find(view, AbstractField.class)).isNotEmpty().allMatch(HasValue::isReadOnly);
        assertThat(find(view, TwinColSelect.class)).singleElement().matches(HasValue::isReadOnly);
    }

    @Test
    void cancelAfterADuplicateCodeKeepsTheRight() {
        // "T_DUP_B" is stored first, so its code is already taken when the other right is renamed
        // to it.
        storedRight("T_DUP_B");
        SystemRightDto right = storedRight("T_DUP_A");
        AbstractPanelView view = open(right);
        // Buttons are used by index: 2 is edit, 0 is save and 1 is cancel.
        List<Button> buttons = view.getButtons(); // save, cancel, edit, remove
        buttons.get(2).click();
        TextField code = find(view, TextField.class).findFirst().orElseThrow();
        // Saving with the other right's code is expected to be refused, and then cancel follows.
        code.setValue("T_DUP_B");
        buttons.get(0).click();
        buttons.get(1).click();

        // Both the dto that was passed in and the code field must show the original code again.
        assertThat(right.getCode()).isEqualTo("T_DUP_A");
        assertThat(code.getValue()).isEqualTo("T_DUP_A");
    }

    @Test
    void cancelAfterADuplicateRoleCodeShowsTheSameRole() {
        for (String code : List.of("T_DUP_ROLE_A", "T_DUP_ROLE_B")) {
            SystemRole role = new SystemRole();
            role.setCode(code);
            roles.add(role);
        }
        UiTestSupport.openAndLogIn(ctx);
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(SystemRoleManagementPresenter.class, roles.getRoleByCode("T_DUP_ROLE_A")));
        AbstractPanelView view = (AbstractPanelView) UIUtils.getMainContent();
        // The role view's buttons come in a different order from the right view's: 0 is edit, 2 is
        // save and 3 is cancel.
        List<Button> buttons = view.getButtons(); // edit, remove, save, cancel
        buttons.get(0).click();
        find(view, TextField.class).findFirst().orElseThrow().setValue("T_DUP_ROLE_B");
        buttons.get(2).click();
        buttons.get(3).click();

        // The main content is read again after cancel, and its title must still be role
        // "T_DUP_ROLE_A".
        assertThat(((AbstractPanelView) UIUtils.getMainContent()).getTitle()).isEqualTo("T_DUP_ROLE_A");
    }

    /**
     * Returns the right as the service reads it back, not the dto that was saved.
     */
    private SystemRightDto storedRight(String code) {
        rights.save(new SystemRightDto(code), Set.of());
        return rights.getRights().stream().filter(r -> r.getCode().equals(code)).findFirst().orElseThrow();
    }

    /**
     * Each call opens a new UI and logs in again before showing the right's details.
     */
    private AbstractPanelView open(SystemRightDto right) {
        UiTestSupport.openAndLogIn(ctx);
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(SystemRightDetailsPresenter.class, right));
        return (AbstractPanelView) UIUtils.getMainContent();
    }
}
