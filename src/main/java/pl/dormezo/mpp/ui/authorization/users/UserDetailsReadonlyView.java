/*
 * Read-only two-column view of a SystemUser. Each call to addInfoValue appends a caption label and
 * a bold value label, so the grid fills one row per property, with right-aligned captions beside
 * left-aligned values. Six rows go into a grid declared with five, and GridLayout adds a row when
 * its cursor runs past the last one.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;

import java.util.Set;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.hyperon.ui.CSS;
import pl.dormezo.mpp.ui.Messages;

class UserDetailsReadonlyView extends GridLayout {

	private static final long serialVersionUID = -4563696102207635027L;
	private static final int COLUMNS = 2;
	private static final int ROWS = 5;

	private final transient SystemUser user;

	UserDetailsReadonlyView(SystemUser user) {
		super(COLUMNS, ROWS);
		this.user = user;
		initComponents();
	}

	private void initComponents() {
		setSpacing(true);

		addInfoValue(Messages.message("settings.users.properties.login"), user.getLogin());
		addInfoValue(Messages.message("settings.users.properties.firstName"), user.getFirstName());
		addInfoValue(Messages.message("settings.users.properties.lastName"), user.getLastName());
		addInfoValue(Messages.message("settings.users.properties.email"), user.getEmail());
		// The status is shown through its toString.
		addInfoValue(Messages.message("settings.users.properties.status"), user.getStatus().toString());
		addInfoValue(Messages.message("settings.users.properties.roles"), getRolesString(user.getRoles()));
	}

	private String getRolesString(Set<SystemRole> roles) {
		// Joins role codes with ", " in the set's iteration order: codes ADMIN and VIEWER give
		// "ADMIN, VIEWER", and an empty set gives an empty string.
		return roles.stream().map(SystemRole::getCode).collect(Collectors.joining(", "));
	}

	private void addInfoValue(String caption, String value) {
		Label captionLabel = new Label(caption);
		Label valueLabel = new Label(value);
		valueLabel.addStyleName(CSS.BOLD.getStyle());
		// An undefined size lets the caption shrink to its text, so right alignment places it
		// against the value column.
		captionLabel.setSizeUndefined();
		addComponents(captionLabel, valueLabel);
		setComponentAlignment(captionLabel, Alignment.MIDDLE_RIGHT);
		setComponentAlignment(valueLabel, Alignment.MIDDLE_LEFT);
	}
}
