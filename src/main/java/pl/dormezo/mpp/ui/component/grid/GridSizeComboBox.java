/*
 * Lets the user choose how many rows a grid shows and remembers that choice for the current view.
 * When the box is built, its items are the fixed sizes plus the user's saved size for this view,
 * or 3 if there is none. That size is selected and applied to the grid. Typed whole numbers from 2
 * to 30 become new items, and out-of-range numbers raise a warning. Each later selection is stored
 * as the logged-in user's preference, the user's data is refreshed, and the grid is resized.
 */
package pl.dormezo.mpp.ui.component.grid;

import com.google.common.collect.ImmutableSet;
import com.vaadin.data.HasValue;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.ui.Messages;

/**
 * Komponent prezentujący liczbę wierszy dla grid-ów.
 *
 */
public class GridSizeComboBox extends ComboBox<Integer> {
    private static final long serialVersionUID = -8679919261109974324L;
    private static final int DEFAULT_SIZE = 3;
    private static final int MAX_SIZE = 30;
    /**
     * Base choices. The custom size is merged in through a set, so a saved size of 10 appears only
     * once in the list.
     */
    private static Set<Integer> defaultGridSizes = ImmutableSet.of(5, 10, 15, 20);
    private final Grid<?> grid;
    private final String gridViewIdentifier;
    private final transient UserManagementService userService;

    public GridSizeComboBox(Grid<?> grid, String gridViewIdentifier, UserManagementService userService) {
        this.grid = grid;
        this.gridViewIdentifier = gridViewIdentifier;
        this.userService = userService;
        initComboBox();
    }

    private void initComboBox() {
        setEmptySelectionAllowed(false);
        // createDataProvider also selects and applies the saved size. It runs before the value
        // change listener is added, so the initial selection is not written back as a preference.
        setDataProvider(createDataProvider());
        setWidth(50f, Sizeable.Unit.PIXELS);
        // Typed text becomes a new item only if resolveNewSize returns a value.
        setNewItemProvider(text -> resolveNewSize(text));
        addValueChangeListener(this::resize);
    }

    private Optional<Integer> resolveNewSize(String newValue) {
        if (NumberUtils.isCreatable(newValue)) {
            Integer convertedValue;
            try {
                convertedValue = Integer.valueOf(newValue);
            } catch (NumberFormatException e) {
                // numeric but not an integer (e.g. decimal or out of int range)
                return Optional.empty();
            }
            // With limits 2 and 30, typing 1 or 31 shows a warning that names both bounds and adds
            // nothing, while typing 12 adds 12 as an item.
            if (!isWithinLimits(convertedValue)) {
                Notification.show(Messages.message("common.table.resize.message", getMinimumSize(), MAX_SIZE), Notification.Type.WARNING_MESSAGE);
                return Optional.empty();
            }
            return Optional.of(convertedValue);
        }
        return Optional.empty();
    }

    private boolean isWithinLimits(Integer value) {
        int minCount = getMinimumSize();
        return value >= minCount && value <= MAX_SIZE;
    }

    private int getMinimumSize() {
        return 2;
    }

    private ListDataProvider<Integer> createDataProvider() {
        Integer customSize = getCustomGridSize();
        Set<Integer> sizes = new HashSet<>(defaultGridSizes);
        sizes.add(customSize);
        setValue(customSize);
        grid.setHeightByRows(customSize);
        return new ListDataProvider<>(sizes.stream().sorted().collect(Collectors.toList()));
    }

    private Integer getCustomGridSize() {
        return getGridSize().orElse(DEFAULT_SIZE);
    }

    /**
     * Reads the preference stored under the view identifier. A stored text that is not an integer
     * makes Integer.valueOf throw NumberFormatException instead of falling back to the default.
     */
    private Optional<Integer> getGridSize() {
        return UserRoleChecker.currentUser()
                .flatMap(us -> us.getPreference(gridViewIdentifier))
                .map(pref -> Integer.valueOf(pref.getValue()));
    }

    private void resize(HasValue.ValueChangeEvent<Integer> event) {
        Integer value = event.getValue();
        saveGridViewPreference(value);
        grid.setHeightByRows(value);
    }

    /**
     * Without a logged-in user nothing is stored. Otherwise the size is saved as text and the
     * current user is refreshed with the returned user and its cache entry.
     */
    private void saveGridViewPreference(Integer value) {
        UserRoleChecker.currentUser().ifPresent(us -> {
            SystemUser user = userService.modifyOrCreateSystemUserPreference(us.getUsername(), gridViewIdentifier, Integer.toString(value));
            us.refresh(user, userService.getUserCacheEntry(user.getLogin()));
        });
    }

}
