/*
 * Presenter for the context-model screen: it builds its view when shown and turns the view's calls
 * into service calls that define, change and delete context types and attributes, configure
 * suggested values, and export or import the model as Excel or as a definition file, all scoped to
 * the profile code read from GuiStorage. The view exists only after showView, so every other
 * method that touches it, init included, must come after that call. Type saves, type deletes and
 * definition-file imports drop the cached list of available data types and redraw the type list.
 * Changes to types or attributes also invalidate the ContextInspector's collection and sub-path
 * caches.
 */
package pl.dormezo.mpp.ui.context;

import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Notification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopContext;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import io.oblevik.persistence.config.DefinitionParser;
import io.oblevik.persistence.config.DefinitionPrinter;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.sandbox.GmoSandboxDao;
import io.oblevik.persistence.sandbox.GmoSandboxLoader;
import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.hyperon.ui.component.factory.Warnings;
import pl.dormezo.mpp.exports.ContextExcelExporter;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.context.OpenContextElementDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.context.ContextInspector;
import pl.dormezo.mpp.mp.context.form.SuggestedValuesProvider;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.sxtd.importer.ContextActionQueue;
import pl.dormezo.mpp.mp.service.sxtd.importer.SandboxImporter;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

/**
 * Type definitions presenter
 */
@Component
@Scope("prototype")
@Navigateable("/context")
public class ContextTypesDefinitionPresenter implements ShowablePresenter {

    private static final Logger log = LoggerFactory.getLogger(ContextTypesDefinitionPresenter.class);
    /**
     * Stays null until showView creates the view.
     */
    private ContextTypesDefinitionView view = null;

    //external services
    private final ContextTypesDefinitionService service;
    private final MpService mpService;
    private final ContextInspector contextInspector;
    private final DataSource dataSource;
    private final SandboxImporter contextImporter;
    private final GuiStorage guiStorage;
    /**
     * Built in init over the injected DataSource; exportGmoBundleDef depends on it, so it is null
     * until init has run.
     */
    private GmoSandboxLoader gmoSandboxLoader;
    /**
     * Lazy cache for getAvailableDataTypes; null means the next call reloads it from the service.
     */
    private List<ContextDataTypeDecorator> cachedAvailableDataTypes = null;

    /**
     * Forwarded to the Excel import only; false until setRemoveNotIncludedTypes changes it.
     */
    private boolean removeNotIncludedTypes = false;

    public ContextTypesDefinitionPresenter(ContextTypesDefinitionService service, MpService mpService, ContextInspector contextInspector, @Qualifier("dataSource") DataSource dataSource, SandboxImporter contextImporter,
        GuiStorage guiStorage) {
        this.service = service;
        this.mpService = mpService;
        this.contextInspector = contextInspector;
        this.dataSource = dataSource;
        this.contextImporter = contextImporter;
        this.guiStorage = guiStorage;
    }

    /**
     * Needs the view from showView: it clears the view, fills the type list for the current
     * profile and only then creates the sandbox loader.
     */
    public void init() {
        view.resetView();
        view.showDefinedTypes(service.getAllTypes(getCurrentProfileCode()));

        gmoSandboxLoader = new GmoSandboxLoader(new GmoSandboxDao(dataSource));
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // Without any parameter-read right, the user gets a warning, navigation is marked
        // forbidden and no view is created.
        if (!UserRoleChecker.hasAnyParamReadRight()) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return;
        }
        // The view receives the Spring proxy of this bean rather than this, so its calls into the
        // @Secured methods pass through the proxy and their role checks apply;
        // AopContext.currentProxy throws if proxy exposure is not enabled.
        view = new ContextTypesDefinitionView(((ContextTypesDefinitionPresenter) AopContext.currentProxy()));
        UIUtils.setMainContent(view);

        // Navigation may carry an element to open: an attribute action preselects that attribute
        // inside its type, and any other action preselects just the type.
        if (parameters.getOther() instanceof OpenContextElementDto) {
            OpenContextElementDto openContextElementDto = (OpenContextElementDto) parameters.getOther();
            if (openContextElementDto.isOpenSandboxAttributeAction()) {
                view.selectAttribute(openContextElementDto.getContextTypeId(), openContextElementDto.getContextAttributeId());
            } else {
                view.selectType(openContextElementDto.getContextTypeId());
            }
        }
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    void showTypeAttributes(Integer typeId) {
        List<ContextAttributeDto> attributes = getAttributesFor(typeId);
        view.showDefinedAttributes(attributes);
    }

    List<ContextAttributeDto> getAttributesFor(Integer typeId) {
        return service.getAllAttributes(typeId);
    }

    @Secured("PAR_W")
    void deleteDefinedType(ContextTypeDto typeData) {
        // An empty result means nothing uses the type, so it is deleted; otherwise that text goes
        // into the in-use notification and nothing is deleted.
        String str = service.showTypesThatUsesType(typeData.getId());

        if (str.length() == 0) {
            service.deleteType(typeData.getId(), getCurrentProfileCode());
            // Cleared so the next getAvailableDataTypes call reloads from the service instead of
            // reusing the stale list.
            cachedAvailableDataTypes = null;
            refreshTypes();
            Warnings.showInfo("", Messages.message("context.model.typeDelete.success", typeData.getName()));
        } else {
            Notification.show(Messages.message("context.model.import.typeIsInUse", str));
        }
    }

    @Secured("PAR_W")
    void saveType(ContextTypeDto typeData) {
        try {
            // Cleared before the save, so even a failed save forces a reload on the next request.
            cachedAvailableDataTypes = null;
            if (typeData.isNew()) {
                // A new type is shown at once from a fresh read by the id that defineType returns.
                Integer typeId = service.defineType(getCurrentProfileCode(), typeData);
                view.showDefinedType(service.getTypeById(typeId));
            } else {
                service.changeType(typeData, getCurrentProfileCode());
            }
        } catch (Exception e) {
            // Any failure is logged and shown as an error dialog; the finally block still redraws
            // the type list and empties the attribute list.
            log.error("", e);
            Warnings.showError(Messages.message("context.model.typeSave.error"), e.getMessage());
        } finally {
            refreshTypes();
        }
    }

    @Secured("PAR_W")
    void saveAttribute(ContextAttributeDto attributeData) {
        try {
            if (attributeData.isNew()) {
                // A new attribute is read back by its new id, and the reloaded copy takes its
                // containing type id from the submitted DTO before it goes to the view.
                Integer attributeId = service.defineAttribute(attributeData, getCurrentProfileCode());
                ContextAttributeDto contextAttributeDto = reloadAttributeData(attributeId, attributeData);
                view.attributeDefined(contextAttributeDto);
            } else {
                service.changeAttribute(attributeData, getCurrentProfileCode());
                Integer attributeId = attributeData.getId();
                int containingTypeId = attributeData.getContainingTypeId();
                // Reloading also invalidates the inspector caches; the view is then told only the
                // id of the containing type.
                reloadAttributeData(attributeId, attributeData);
                view.attributeModified(containingTypeId);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Warnings.showError(Messages.message("context.model.attributeSave.error"), e.getMessage());
        }
    }

    @Secured("PAR_W")
    void deleteAttribute(ContextAttributeDto attributeData) {
        // There is no catch here, so a failing delete throws before the caches or the view change.
        service.deleteAttribute(attributeData.getId());
        invalidateCollectionAndSubPathCache();
        view.attributeRemoved(attributeData);
        Warnings.showInfo("", Messages.message("context.model.attributeDelete.success", attributeData.getName()));
    }

    void configureAttributeSuggestedValues(SuggestedValueConfigurationDto dto) {
        try {
            // A non-empty provider name stores the configuration, while a null or empty name
            // removes the attribute's suggested-value setup.
            if (StringUtils.isNotEmpty(dto.getValueProviderName())) {
                service.changeAttributeSuggestedValuesConfiguration(dto);
            } else {
                service.deleteSuggestedValue(dto.getAttributeId());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Warnings.showError(Messages.message("context.model.attributeSettingsSave.error"), e.getLocalizedMessage());
        }
    }

    SuggestedValueConfigurationDto getAttributeSuggestedValuesConfiguration(Integer attributeId) {
        SuggestedValueConfigurationDto conf = service.getAttributeSuggestedValueConfigurationById(attributeId);
        // With nothing stored, a fresh DTO for that attribute id is returned, so callers never get
        // null.
        if (conf == null) {
            conf = new SuggestedValueConfigurationDto(attributeId);
        }
        return conf;
    }

    private void refreshTypes() {
        view.showDefinedTypes(service.getAllTypes(getCurrentProfileCode()));
        // Passing null empties the attribute list, because the selected type may be gone after the
        // change.
        view.showDefinedAttributes(null);
        invalidateCollectionAndSubPathCache();
    }

    ContextAttributeDto reloadAttributeData(Integer id, ContextAttributeDto attributeData) {
        ContextAttributeDto freshData = service.getAttributeById(id);
        freshData.setContainingTypeId(attributeData.getContainingTypeId());
        invalidateCollectionAndSubPathCache();
        return freshData;
    }

    /**
     * The list is built once and the same instance is returned until a write clears it, so callers
     * share it; each service DTO is wrapped in a ContextDataTypeDecorator.
     */
    List<ContextDataTypeDecorator> getAvailableDataTypes() {
        if (cachedAvailableDataTypes == null) {
            List<ContextDataTypeDecorator> list = new ArrayList<>();
            for (ContextDataTypeDto type : service.getAvailableDataTypes(getCurrentProfileCode())) {
                list.add(new ContextDataTypeDecorator(type));
            }
            cachedAvailableDataTypes = list;
        }
        return cachedAvailableDataTypes;
    }

    List<String> getAvailableValueProviderTypes() {
        return service.getAvailableSuggestedValuesProvidersNames();
    }

    List<ParameterDto> getAllParameters() {
        // Page 0 with size Integer.MAX_VALUE fetches every parameter matching an empty filter in a
        // single page.
        return mpService.findParameters(new ParamFilter(), PageRequest.of(0, Integer.MAX_VALUE), getCurrentProfileCode());
    }

    Map<Class<? extends SuggestedValuesProvider>, String> getProviderClassesToBeanNamesMap() {
        // Maps bean name to provider class lazily, then HashBiMap.create copies the map and
        // inverse flips it: {"x" -> provider of class P} becomes {P.class -> "x"}. Two beans of
        // the same class make HashBiMap.create throw IllegalArgumentException, and a null provider
        // maps to a null key.
        Map<String, SuggestedValuesProvider> valueProviders = service.getAvailableSuggestedValuesProviders();
        Map<String, Class<? extends SuggestedValuesProvider>> providersClasses =
            Maps.transformValues(valueProviders, provider -> (provider != null ? provider.getClass() : null));
        return HashBiMap.create(providersClasses).inverse();
    }

    boolean isContextModelPropertyModifiableFor(ContextTypeDto typeData) {
        // A type is modifiable when the profile has no sandbox context model yet, or when this
        // type is that model.
        ContextTypeDto sandboxModel = service.getContextModelForDefinition(getCurrentProfileCode());
        return (sandboxModel == null || sandboxModel.getId().equals(typeData.getId()));
    }

    public void export(ByteArrayOutputStream baos) throws IOException {
        new ContextExcelExporter().export(baos, getCurrentProfileCode(), service);
    }

    void exportGmoBundleDef(ByteArrayOutputStream baos) throws IOException {
        // Uses gmoSandboxLoader, so init must already have run.
        new GmoBundleDefExporter(gmoSandboxLoader).export(baos, getCurrentProfileCode());
    }

    void importContext(ByteArrayOutputStream baos) {
        new ContextExcelGuiImporter().importSandbox(baos, service, removeNotIncludedTypes, getCurrentProfileCode());
    }

    void importContextFromDef(ByteArrayOutputStream baos) {
        // The uploaded bytes are decoded as UTF-8 and parsed to a BundleDef, whose printout is
        // built only when debug logging is on. The importer plans a queue of actions for the
        // current profile, which is saved only if it has any; the cache is dropped and the list
        // redrawn either way.
        byte[] bytes = baos.toByteArray();
        String text = getText(bytes);
        BundleDef def = new DefinitionParser(text).parse();
        if (log.isDebugEnabled()) {
            log.debug("importing context from def file: \n{}", DefinitionPrinter.standardPrinter(def).print());
        }
        ContextActionQueue queue = contextImporter.prepare(def, getCurrentProfileCode());
        cachedAvailableDataTypes = null;
        if (queue.hasActions()) {
            contextImporter.save(queue);
        }
        refreshTypes();
    }

    private String getText(byte[] content) {
        // Invalid UTF-8 sequences are replaced rather than rejected, as the String constructor
        // does.
        return new String(content, StandardCharsets.UTF_8);
    }

    void setRemoveNotIncludedTypes(boolean removeNotIncludedTypes) {
        this.removeNotIncludedTypes = removeNotIncludedTypes;
    }

    private void invalidateCollectionAndSubPathCache() {
        invalidateCollectionCache();
        invalidateSubPathCache();
    }

    private void invalidateCollectionCache() {
        contextInspector.invalidateIsCollectionCache();
    }

    private void invalidateSubPathCache() {
        contextInspector.invalidateIsSubPathCache();
    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    /**
     * Wraps a data-type DTO for display. Only getName and getQualifiedName forward to the wrapped
     * DTO; any other inherited accessor reads the decorator's own superclass state.
     */
    public static class ContextDataTypeDecorator extends ContextDataTypeDto {
        private static final long serialVersionUID = 1L;
        private ContextDataTypeDto instance;

        ContextDataTypeDecorator(ContextDataTypeDto instance) {
            this.instance = instance;
        }

        @Override
        public String getName() {
            return instance.getName();
        }

        @Override
        public String getQualifiedName() {
            return instance.getQualifiedName();
        }

        public ContextDataTypeDto getInstance() {
            return instance;
        }

        public ThemeResource getIcon() {
            // Types defined by the sandbox get a black bullet, all others a blue one.
            if (instance.isDefinedBySandbox()) {
                return UITheme.ICON_BULLET_BLACK;
            }
            return UITheme.ICON_BULLET_BLUE;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ContextDataTypeDecorator)) {
                return false;
            }
            ContextDataTypeDecorator other = (ContextDataTypeDecorator) o;
            if (!other.canEqual(this)) {
                return false;
            }
            Object thisInstance = getInstance();
            Object otherInstance = other.getInstance();
            if ((thisInstance == null) ? (otherInstance != null) : !thisInstance.equals(otherInstance)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof ContextDataTypeDecorator;
        }

        @Override
        public int hashCode() {
            // Built on the wrapped DTO alone to match equals: a null instance gives 1 * 59 + 43 =
            // 102.
            int PRIME = 59;
            int result = 1;
            Object thisInstance = getInstance();
            result = result * PRIME + ((thisInstance == null) ? 43 : thisInstance.hashCode());
            return result;
        }
    }

    /**
     * Display wrapper for a SandboxAttrGmoPersistence constant: name and qualified name are both
     * the constant's name(), the caption is its localized enum message, and the icon is always the
     * black bullet; equality and hash use the constant alone.
     */
    public static class ContextGmoPersistDecorator {
        private SandboxAttrGmoPersistence gmo;

        ContextGmoPersistDecorator(SandboxAttrGmoPersistence gmo) {
            this.gmo = gmo;
        }

        public String getName() {
            return gmo.name();
        }

        public String getQualifiedName() {
            return getName();
        }

        public String getCaption() {
            return Messages.enumMessage(gmo);
        }

        public SandboxAttrGmoPersistence getInstance() {
            return gmo;
        }

        public ThemeResource getIcon() {
            return UITheme.ICON_BULLET_BLACK;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ContextGmoPersistDecorator)) {
                return false;
            }
            ContextGmoPersistDecorator other = (ContextGmoPersistDecorator) o;
            if (!other.canEqual(this)) {
                return false;
            }
            Object thisGmo = this.gmo;
            Object otherGmo = other.gmo;
            if ((thisGmo == null) ? (otherGmo != null) : !thisGmo.equals(otherGmo)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof ContextGmoPersistDecorator;
        }

        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object thisGmo = this.gmo;
            result = result * PRIME + ((thisGmo == null) ? 43 : thisGmo.hashCode());
            return result;
        }
    }
}
