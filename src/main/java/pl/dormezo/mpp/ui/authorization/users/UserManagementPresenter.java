/*
 * Backs the user details screen and runs its actions. showView checks the users-read right, takes
 * the SystemUser passed in the navigation parameters (or a fresh one for a new user) and builds a
 * UserManagementView that calls back into this presenter. Saving, modifying and looking up users,
 * listing roles and changing passwords go to UserManagementService and
 * SystemRoleManagementService. Login history from LoginEventService is mapped into LoginDto rows
 * for a grid data provider. The view field is replaced on every showView call, and the
 * token-sender flag read at construction is passed to each view built.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.mp.service.security.LoginEventService;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.LoginEvent;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.configuration.security.UserNotLoggedException;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.resetpassword.PasswordTokenConfiguration;

@SpringComponent
@UIScope
@Navigateable("/users/userDetails")
public class UserManagementPresenter implements ShowablePresenter {

	private static final Logger log = LoggerFactory.getLogger(UserManagementPresenter.class);

	/**
	 * Ways a new user's first password can be set. Each constant carries the caption shown to the
	 * operator (returned by toString) and the status the user is saved with. Captions are resolved
	 * once, when the enum is initialised.
	 */
	enum PasswordInitMethod {
		TYPE_PASSWORD(Messages.message("settings.users.password.enterPassword"), UserStatus.ACTIVE),
		SEND_RESET_TOKEN_TO_EMAIL(Messages.message("settings.users.password.sendActivationLink"),
				UserStatus.NEW_UNACTIVATED);

		private final String caption;
		private final UserStatus initialUserStatus; //status given to a newly saved user

		PasswordInitMethod(String caption, UserStatus initialUserStatus) {
			this.caption = caption;
			this.initialUserStatus = initialUserStatus;
		}

		@Override
		public String toString() {
			return caption;
		}

		public UserStatus getInitialUserStatus() {
			return initialUserStatus;
		}
	}

	private final EventBus eventBus;
	private final UserManagementService userService;
	private final SystemRoleManagementService roleService;
	private final LoginEventService loginEventService;
	private UserManagementView view;

	private boolean tokenSenderEnabled;

	@Autowired
	UserManagementPresenter(EventBus eventBus, UserManagementService userService, SystemRoleManagementService roleService,
	                        LoginEventService loginEventService, PasswordTokenConfiguration tokenConfiguration) {
		this.eventBus = eventBus;
		this.userService = userService;
		this.roleService = roleService;
		this.loginEventService = loginEventService;
		// Read once, so every view built by this presenter offers the e-mail option according to
		// the configuration seen at construction.
		this.tokenSenderEnabled = tokenConfiguration.isSendResetPasswordTokens();
	}

	public SystemUser findByEmail(String emailFieldValue) {
		return userService.getUserByEmail(emailFieldValue);
	}

	public void saveNewUser(SystemUser user, PasswordInitMethod pim) {
		log.info("Adding new user: {}", user.getLogin());
		// The status is set before add so that it is stored with the new user. For example,
		// SEND_RESET_TOKEN_TO_EMAIL saves the user as NEW_UNACTIVATED and then creates a reset
		// token keyed by the user's e-mail, only after the add call has returned.
		user.setStatus(pim.getInitialUserStatus());
		userService.add(user, true);
		if (pim == PasswordInitMethod.SEND_RESET_TOKEN_TO_EMAIL) {
			userService.addOrUpdateResetPasswordToken(user.getEmail());
		}
	}

	public void updateExistingUser(SystemUser user) {
		log.info("Modifying existing user: {}", user.getLogin());
		userService.modify(user);
	}

	public List<SystemRole> getRoles() {
		return roleService.getRoles();
	}

	@Override
	public void showView(ShowEventParameters parameters) {
		// Without the users-read right, a warning is shown and navigation is marked forbidden, and
		// the method returns before any view is built.
		if (!UserRoleChecker.hasRight(SystemRights.SYSCONFIG_USERS_R.name())) {
			Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
			parameters.setNavigationForbidden(true);
			return;
		}
		SystemUser user;
		// A non-null payload must be a SystemUser, or the cast throws ClassCastException. An empty
		// SystemUser puts the view into new-user mode.
		if (parameters.getOther() != null) {
			user = (SystemUser) parameters.getOther();
		} else {
			user = new SystemUser();
		}
		view = new UserManagementView(this, user, tokenSenderEnabled);
		UIUtils.setMainContent(view);
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	public boolean isNavigateBackPossible() {
		return eventBus.isBackNavigation();
	}

	public void processBack() {
		if (isNavigateBackPossible()) {
			eventBus.fireBack();
		}
	}

	/**
	 * Checks run in a fixed order: the logged-in operator's own current password, then equality of
	 * the new and confirmed passwords, then the service call. The first failing check returns its
	 * message. The verified password is the caller's, not that of the user identified by userId. A
	 * missing session throws UserNotLoggedException, while any exception from the service becomes
	 * a failure result instead.
	 */
	@Secured("SYSTEM_CONFIG_ACCESS")
	OperationResult changePassword(Integer userId, String yourPassword, String newPassword, String confirmedNewPassword) {
		SystemUser loggedUser = UserRoleChecker.currentUser()
		                                       .map(MppUserDetails::getUser)
		                                       .orElseThrow(UserNotLoggedException::new);

		if (isPasswordIncorrect(yourPassword, loggedUser)) {
			return new OperationResult(false, Messages.message("settings.users.password.yourPasswordIncorrect"));
		}

		if (isPasswordMismatched(newPassword, confirmedNewPassword)) {
			return new OperationResult(false, Messages.message("settings.users.password.errorPasswordsMismatch"));
		}
		try {
			log.debug("changing password for user with id: {}", userId);
			userService.changePassword(userId, newPassword, true);
		} catch (Exception e) {
			log.warn("Error while changing password: " + e.getMessage(), e);
			return new OperationResult(false, Messages.message("settings.users.password.wasntChanged"));
		}
		return new OperationResult(true, Messages.message("settings.users.password.changedSuccessfully"));
	}

	private boolean isPasswordMismatched(String newPassword, String confirmedNewPassword) {
		// newPassword must not be null. A null confirmation counts as a mismatch.
		return !newPassword.equals(confirmedNewPassword);
	}

	private boolean isPasswordIncorrect(String yourPassword, SystemUser loggedUser) {
		return !userService.isPasswordMatching(yourPassword, loggedUser);
	}

	/**
	 * Builds the whole list eagerly. Each event's Date becomes a LocalDateTime in the server's
	 * default time zone, paired with its result type.
	 */
	ListDataProvider<LoginDto> getLoginEventsDataProvider(Integer userId) {
		return new ListDataProvider<>(loginEventService.getLoginEvents(userId).stream()
		                                               .map(loginEvent -> new LoginDto(
				                                               convertToLocalDate(loginEvent.getDate()), loginEvent.getResult()))
		                                               .collect(Collectors.toList()));
	}

	private LocalDateTime convertToLocalDate(Date date) {
		return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	/**
	 * Every LoginEvent.Type constant in declaration order, as a fixed-size list.
	 */
	Collection<LoginEvent.Type> getLoginEventTypes() {
		return Arrays.asList(LoginEvent.Type.values());
	}

	/**
	 * Immutable outcome of changePassword: the success flag plus a localized message ready to
	 * display.
	 */
	@lombok.Value
	static final class OperationResult {

		private final boolean success;
		private final String details;

		public OperationResult(boolean success, String details) {
			this.success = success;
			this.details = details;
		}

		public boolean isSuccess() {
			return success;
		}

		public String getDetails() {
			return details;
		}
	}

	/**
	 * One login-history row: the local time of the attempt and its result.
	 */
	@lombok.Value
	static final class LoginDto {

		private final LocalDateTime dateTime;
		private final LoginEvent.Type result;

		public LoginDto(LocalDateTime dateTime, LoginEvent.Type result) {
			this.dateTime = dateTime;
			this.result = result;
		}

		public LocalDateTime getDateTime() {
			return dateTime;
		}

		public LoginEvent.Type getResult() {
			return result;
		}
	}

	public SystemUser findByLogin(String login) {
		return userService.getUserByLogin(login);
	}
}
