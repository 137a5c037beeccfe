/*
 * Base panel for the profile screens. The constructor sets the caption from the profile, keeps the
 * profile and creates a validating binder for DomainProfileDto. initComponents prepares the main
 * layout and then asks the subclass to create its buttons. Subclasses call initComponents from
 * their own constructors once their fields are set.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.data.BeanValidationBinder;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;

public abstract class AbstractDomainProfileView extends AbstractPanelView {

    private static final long serialVersionUID = 2359005586853241028L;
    protected final BeanValidationBinder<DomainProfileDto> binder;
    protected DomainProfileDto bean;
    protected VerticalLayout mainLayout;

    AbstractDomainProfileView(DomainProfileDto bean) {
        super(getCaption(bean));
        this.bean = bean;
        binder = new BeanValidationBinder<>(DomainProfileDto.class);
    }

    /**
     * Returns either profile code or, if it is blank - a default caption for new profile.
     */
    private static String getCaption(DomainProfileDto bean) {
        return StringUtils.isBlank(bean.getCode()) ? Messages.message("settings.profiles.newProfile") : bean.getCode();
    }

    protected void initComponents() {
        setSizeFull();
        mainLayout = new VerticalLayout();
        // Height is left undefined so the layout grows with its content.
        mainLayout.setHeightUndefined();
        createButtons();
    }

    protected abstract void createButtons();

}
