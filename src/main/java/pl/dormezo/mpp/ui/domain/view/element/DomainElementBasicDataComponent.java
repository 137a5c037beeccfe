/*
 * Shows a domain element's basic data in a vertical layout with a bottom margin only, whose
 * content is built by a BasicDataReadModeComponent that receives this component and the DTO.
 * clearLayout and addComponents let classes in the same package replace what the layout shows.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;

class DomainElementBasicDataComponent extends CustomComponent {
    private static final long serialVersionUID = -1609463330242174427L;

    private transient DomainElementPresenter presenter;
    private transient DomainElementDto dto;
    private transient BasicDataReadModeComponent readComponent;
    private VerticalLayout mainLayout;

    DomainElementBasicDataComponent(DomainElementPresenter presenter, DomainElementDto dto) {
        this.presenter = presenter;
        this.dto = dto;
        this.readComponent = new BasicDataReadModeComponent(this, dto);
        init();
    }

    private void init() {
        this.mainLayout = new VerticalLayout();
        mainLayout.setMargin(new MarginInfo(false, false, true, false));

        // mainLayout must already exist here, because clearLayout and addComponents work on it.
        readComponent.initLayout();

        setCompositionRoot(mainLayout);

    }

    void clearLayout() {
        mainLayout.removeAllComponents();
    }

    void addComponents(Component... components) {
        for (Component component : components) {
            this.mainLayout.addComponent(component);
        }
    }

    /**
     * Edition is allowed only when the DTO does not disable it and the presenter grants write
     * access plus modification right.
     */
    boolean isEditionEnable() {
        return !this.dto.isEditionDisable() && presenter.isWriteAccessAndHasHyperonStudioModificationRight();
    }


}
