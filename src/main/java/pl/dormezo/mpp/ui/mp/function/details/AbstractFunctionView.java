/*
 * Builds the details panel for one function held in a Binder. The left column has a type selector,
 * region and tag components, the formal-argument list and a tester; the right column has an Ace
 * code editor and a theme button. Construction runs init, which binds the DTO and then builds the
 * title, content and buttons in a fixed order. Subclasses supply the mode, editability, name field
 * and extra buttons through abstract and empty hook methods. The bound FunctionDto is shared
 * state: the type selector writes its type and calls refresh, and the editor text is bound to the
 * impl body.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.data.Binder;
import com.vaadin.jsclipboard.JSClipboardButton;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serial;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceTheme;
import org.vaadin.aceeditor.SuggestionExtension;
import org.vaadin.hene.popupbutton.PopupButton;

import io.oblevik.runtime.function.FunctionType;
import pl.dormezo.hyperon.ui.CSS;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.Lines;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.mp.function.arguments.FunctionArgumentsComponent;
import pl.dormezo.mpp.ui.mp.function.details.history.ParametrizationHistoryWindow;
import pl.dormezo.mpp.ui.mp.parameter.details.VisibilityInfoProvider;
import pl.dormezo.mpp.ui.mp.parametrization.RegionComponent;
import pl.dormezo.mpp.ui.mp.parametrization.TagListComponent;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.util.ui.popup.ToDashboardWindow;

@Slf4j
abstract class AbstractFunctionView extends AbstractPanelView {

  @Serial
  private static final long serialVersionUID = -5044906972724614101L;

  /**
   * Transient, so the presenter is not part of the serialized view.
   */
  transient CommonFunctionDetailsPresenter presenter;
  /**
   * Holds the FunctionDto being edited; getBoundedFunction reads its bean, so every builder and
   * button action works on the instance set in init.
   */
  Binder<FunctionDto> binder;
  /**
   * Last theme passed to refreshTheme; the theme button sends its name to the theme edit window,
   * so refreshTheme must have run before that button is clicked.
   */
  @Getter
  private AceTheme lastTheme;
  /**
   * Created once by initEditor; later initEditor calls only switch its mode.
   */
  AceEditor editor;
  @Getter
  private Button historyButton;
  @Getter
  private Button cloneBtn;
  @Getter
  private PopupButton additionalActionBtn;
  @Getter
  private Button dashboardButton;
  FunctionArgumentsComponent args;
  TesterComponent testerComponent;
  /**
   * Kept as a field so the editable selector's change listener can read the chosen type back from
   * it.
   */
  private FunctionTypesComponent functionTypesComponent;

  final transient FunctionNameInputValidator functionNameInputValidator;

  abstract void setMode();

  abstract boolean isEditable();

  protected abstract void addSpecificButtons();

  abstract void regionButtonClicked();

  /**
   * Presenter and validator are assigned before init because initComponents and its helpers read
   * the presenter. The abstract hooks run inside this super constructor, so any subclass instance
   * fields still hold default values when they are called.
   */
  AbstractFunctionView(CommonFunctionDetailsPresenter presenter, FunctionDto f, FunctionNameInputValidator functionNameInputValidator) {
    this.presenter = presenter;
    this.functionNameInputValidator = functionNameInputValidator;
    init(f);
  }

  protected void init(FunctionDto f) {
    binder = new Binder<>();
    // The bean must be set before initComponents, because every builder reads the function through
    // getBoundedFunction.
    binder.setBean(f);
    initComponents();
  }

  /**
   * Runs after the type changes: the editor mode and tester mode follow the new type, then the
   * subclass hook runs.
   */
  protected void refresh() {
    editor.setMode(EditorHelper.getMode(this.getCurrentType()));
    testerComponent.setMode(this.getCurrentType());
    reinitializeType();
  }

  protected void reinitializeType() {

  }

  protected void initComponents() {
    this.createTitle(this.getFunctionCode());

    // In archive mode the ID subtitle is omitted, and the title is a fixed archive message instead
    // of the code.
    if (!presenter.isArchive()) {
      this.createSubTitle(String.format("ID: %d", this.getBoundedFunction().getId()));
    }
    this.createHeader();
    this.addStyleName("function-panel");
    JSClipboardButton clipboardButton = this.addCopyToClipboardButton(this.getTitleLabel());
    clipboardButton.setDescription(Messages.message("common.clipboard.button.description", Messages.message("common.clipboard.function.description")));
    this.createContent();
    // Order matters: subclass buttons, then common buttons, then setMode once all buttons exist,
    // and buildButtons last.
    this.addSpecificButtons();
    this.addCommonButtons();
    this.setMode();
    this.buildButtons();
  }

  /**
   * For example, archive gives the archive label, a new object gives the new-function label, and
   * any other function gives its code.
   */
  private String getFunctionCode() {
    if (presenter.isArchive())
      return Messages.message("parametrization.functions.archive");
    else {
      FunctionDto function = this.getBoundedFunction();
      return function.isNewObject() ?
          Messages.message("parametrization.functions.newFunction")
          :
          function.getCode();
    }
  }

  private void addCommonButtons() {
    dashboardButton = dashboardButton();
    this.addButton(dashboardButton);
    cloneBtn = cloneButton();
    this.addButton(cloneBtn);
    historyButton = historyButton();
    this.addButton(historyButton);
    // The popup button is created before the addAdditionalActionButtons hook, so a subclass can
    // fill it before it is added to the panel.
    additionalActionBtn = CommonButtons.additionalPanelBtn();
    addAdditionalActionButtons();
    this.addButton(additionalActionBtn);
  }

  protected void addAdditionalActionButtons() {
  }

  private Button themeButton() {
    Button button = Buttons.linkButton(Icon.SETTINGS);
    button.addStyleName("hyperon-button-editor");
    button.addClickListener(
        event ->
            new FunctionEditorThemeEdit(presenter, lastTheme.name())
                .open());
    // Theme editing is disabled for archived functions.
    button.setEnabled(!presenter.isArchive());
    return button;
  }

  private Button historyButton() {
    Button button = PanelButtons.createHistoryButton(
        event -> this.historyButtonAction());
    button.setDescription(Messages.message("parametrization.functions.history.tooltip"));
    return button;
  }

  private void historyButtonAction() {
    FunctionDto function = this.getBoundedFunction();
    // For an archived function the third OpenElementDto value is the presenter's active id rather
    // than the function's own id.
    new ParametrizationHistoryWindow(
        Messages.message("parametrization.functions.history", function.getName()),
        presenter.getHistoryDataProvider(), presenter.getHistoryFilters(function.getName()), new OpenElementDto(
        function.getId(), function.getCode(), presenter.isArchive() ? presenter.getActiveId() : function.getId()),
        MpElementType.FUNCTION, presenter.getEventBus()
    ).open();
  }

  private Button cloneButton() {
    Button button;
    button = PanelButtons.createDuplicateButton(
        event -> new FunctionCloneWindow(presenter, this.getBoundedFunction().copy(), functionNameInputValidator).open()
    );
    button.setDescription(Messages.message("parametrization.functions.clone.tooltip"));
    return button;
  }

  private Button dashboardButton() {
    return PanelButtons.createDashboardButton(Messages.message("parametrization.functions.dashboard"),
        event -> {
          dashboardButtonAction();
        }
    );
  }

  private void dashboardButtonAction() {
    // Builds a non-global filter named after the function code, with the presenter's serializer
    // producing the filter from that same code.
    ParameterFilterDto dto = new ParameterFilterDto();
    dto.setGlobal(false);
    dto.setName(this.getBoundedFunction().getCode());
    dto.setFilter(presenter.getFilterSerializator().serializeFunction(this.getBoundedFunction().getCode()));
    ToDashboardWindow.processDashboardNewElement(new OrganizerParameter(dto, presenter.getParameterFilterService()));
  }

  private void createContent() {
    HorizontalLayout insideAccordion = new HorizontalLayout();
    this.setupContent(insideAccordion);
    this.addComponent(insideAccordion);
    contentDiv.setMargin(false);
  }

  private void setupContent(HorizontalLayout component) {
    component.setSizeFull();

    VerticalLayout leftColumnLayout = new VerticalLayout();
    leftColumnLayout.setSizeUndefined();
    // Width follows the nested panel while height grows with the content inside it.
    leftColumnLayout.setWidth(100f, Unit.PERCENTAGE);

    VerticalLayout rightColumnLayout = new VerticalLayout();
    rightColumnLayout.setSizeFull();

    Panel panel = Panels.nestedPanel();
    panel.setSizeFull();

    panel.setContent(leftColumnLayout);
    this.initBaseField(leftColumnLayout, rightColumnLayout);
    component.addComponent(panel);
    component.addComponent(rightColumnLayout);
    // Equal expand ratios split the horizontal space evenly between the panel and the editor
    // column.
    component.setExpandRatio(panel, 1.0F);
    component.setExpandRatio(rightColumnLayout, 1.0F);
  }

  private void initBaseField(VerticalLayout leftColumnLayout,
                             VerticalLayout rightColumnLayout) {

    // The type selector is built before the name component but placed after it, inside the
    // region-and-tag row.
    AbstractLayout typeSelectionLayout = addTypeComponent();
    this.addNameComponent(leftColumnLayout);
    HorizontalLayout fieldLayout = new HorizontalLayout();
    fieldLayout.setSpacing(false);
    fieldLayout.addStyleName("fun-details");
    fieldLayout.addStyleName("region-and-tag-layout");
    leftColumnLayout.addComponent(fieldLayout);
    fieldLayout.addComponent(typeSelectionLayout);
    fieldLayout.addComponent(this.createRegionComponent());
    TagListComponent tagsComponent = new TagListComponent(this.presenter.getActiveTags(),
        this.getBoundedFunction().getCategories(), 50.0F, isEditable());
    fieldLayout.addComponent(tagsComponent);

    // Runs last, so arguments, tester and editor are laid out below the type/region/tag row.
    this.initType(leftColumnLayout, rightColumnLayout);
  }

  private AbstractLayout addTypeComponent() {
    if (isEditable()) {
      functionTypesComponent = FunctionTypesComponent.editableTypesComponent(this.getTypeOrDefault(),
          event -> {
            // Stores the chosen type's code in lower case on the bean, then refresh rebuilds modes
            // from it.
            this.getBoundedFunction().setType((functionTypesComponent).getChosenType().code().toLowerCase());
            this.refresh();
          }, presenter.getSupportedLanguages());
    } else {
      // The read-only selector takes FunctionType.of on the stored type directly, without the
      // GROOVY fallback used for the editable one.
      functionTypesComponent = FunctionTypesComponent.readOnlyTypesComponent(FunctionType.of(this.getBoundedFunction().getType()), presenter.getSupportedLanguages());
    }

    CssLayout typePanel = new CssLayout();
    typePanel.addStyleName("tags");
    typePanel.setWidth(100f, Unit.PERCENTAGE);
    typePanel.setHeightUndefined();
    typePanel.setVisible(true);
    typePanel.addComponent(functionTypesComponent);
    return typePanel;
  }

  /**
   * A null or blank type falls back to GROOVY; for example, an empty type string gives GROOVY and
   * "groovy" goes through FunctionType.of.
   */
  private FunctionType getTypeOrDefault() {
    String type = this.getBoundedFunction().getType();
    FunctionType fType = FunctionType.GROOVY;

    if (StringUtils.isNotBlank(type)) {
      fType = FunctionType.of(type);
    }

    return fType;
  }

  private void initType(VerticalLayout leftColumnLayout, VerticalLayout rightColumnLayout) {

    // An existing impl keeps its own arguments; without one, a default impl is created and
    // attached to the bean.
    if (this.getBoundedFunction().getImpl() != null) {
      initType(leftColumnLayout, rightColumnLayout, this.getBoundedFunction().getImpl().getArguments());
    } else {
      initDefaultType(leftColumnLayout, rightColumnLayout);
    }
    // Binding happens after initType so the editor exists. The null check rejects a missing body,
    // and the setter writes into getImpl(), which initDefaultType has filled when it was absent.
    binder.forField(editor)
        .withValidator(Objects::nonNull, Messages.message("parametrization.functions.validation.body.empty"))
        .bind(
            dto -> getBodyOrNull(dto),
            (dto, body) -> dto.getImpl().setBody(body));
  }

  /**
   * A missing impl yields null, which the editor validator then reports as an empty body.
   */
  private String getBodyOrNull(FunctionDto dto) {
    FunctionImplDto impl = dto.getImpl();
    return impl == null ? null : impl.getBody();
  }

  private void initDefaultType(VerticalLayout leftColumnLayout, VerticalLayout rightColumnLayout) {
    FunctionType currentType = this.getCurrentType();
    // The new impl is built with the default argument for the current type, then stored on the
    // bean together with that type's code.
    FunctionImplDto newImpl = FunctionFactory.createFunctionWithDefaultArgument(currentType);
    this.initType(leftColumnLayout, rightColumnLayout, newImpl.getArguments());
    this.getBoundedFunction().setImpl(newImpl);
    this.getBoundedFunction().setType(currentType.code());
  }

  protected void addNameComponent(VerticalLayout leftColumnLayout) {
  }

  private RegionComponent createRegionComponent() {
    // The visibility conditions are suppliers, so they are evaluated when RegionComponent asks,
    // not at construction time.
    VisibilityInfoProvider visibilityInfoProvider = new VisibilityInfoProvider(this::isEditable,
        () -> getBoundedFunction().isNewObject(),
        () -> presenter.isArchive(),
        () -> presenter.isWriteAccess(getBoundedFunction().getCategories()));
    return new RegionComponent(visibilityInfoProvider, this.getBoundedFunction().getRegionString(),
        event -> this.regionButtonClicked());
  }

  /**
   * The argument list is read-only whenever the view is not editable. The tester is created before
   * refreshTheme, which needs both the editor and the tester.
   */
  private void initType(VerticalLayout leftColumnLayout, VerticalLayout rightColumnLayout, List<FunctionFormalArgumentDto> arguments) {
    args = new FunctionArgumentsComponent(arguments, !isEditable());
    leftColumnLayout.addComponent(Lines.buildHorizontalLine());
    leftColumnLayout.addComponent(args);
    leftColumnLayout.addComponent(Lines.buildHorizontalLine());
    this.initTesterSection(leftColumnLayout);
    this.initEditor();
    rightColumnLayout.addComponent(editor);
    Button button = themeButton();
    HorizontalLayout layout = new HorizontalLayout(button);
    layout.addStyleName("function-editor-buttons");
    rightColumnLayout.addComponent(layout);
    // The editor takes all remaining height of the right column above the theme button row.
    rightColumnLayout.setExpandRatio(editor, 1.0F);
    refreshTheme(presenter.getUserThemePreference());
  }

  protected void initEditor() {
    // Reusing an existing editor keeps its listeners and suggestion extension; only its mode is
    // updated.
    if (editor == null) {
      editor = EditorHelper.constructEditor(getCurrentType());
      editor.setWidth(100f, Unit.PERCENTAGE);
      editor.setHeight(100f, Unit.PERCENTAGE);
      editor.setReadOnly(!this.isEditable());
      editor.setStyleName(CSS.BOLD.getStyle());

      SuggestionExtension suggestionExtension =
          new SuggestionExtension(new FunctionEditorSuggester(presenter));
      suggestionExtension.extend(editor);

    } else {
      editor.setMode(EditorHelper.getMode(getCurrentType()));
    }
  }

  private void initTesterSection(VerticalLayout leftColumnLayout) {
    // The tester starts with the presenter's stored tester value, and its run callback delegates
    // the body and type to presenter.invokeTest.
    testerComponent = new TesterComponent(
        this.getCurrentType(),
        presenter,
        presenter.getTesterValue(),
        (body, type) -> presenter.invokeTest(body, type));
    leftColumnLayout.addComponent(testerComponent);
    leftColumnLayout.setExpandRatio(testerComponent, 1.0F);
  }

  /**
   * Derived from the bean on every call, so it reflects the type most recently written by the
   * selector.
   */
  FunctionType getCurrentType() {
    return this.getTypeOrDefault();
  }

  /**
   * Applies the theme to both editor and tester and records it for the theme button.
   */
  void refreshTheme(AceTheme theme) {
    editor.setTheme(theme);
    testerComponent.setTheme(theme);
    lastTheme = theme;
  }

  FunctionDto getBoundedFunction() {
    return binder.getBean();
  }

  /**
   * The dialog receives the current code, presenter, bound function and name validator.
   */
  FunctionCodeEditorDialogBox newFunctionCodeEditorDialogBox(FunctionNameInputValidator functionNameInputValidator) {
    return new FunctionCodeEditorDialogBox(this.getBoundedFunction().getCode(), presenter, this.getBoundedFunction(), functionNameInputValidator);
  }

  /**
   * Pulls the presenter's tester value into the component; getTesterValue reads the component's
   * current value back.
   */
  void updateTester() {
    testerComponent.setTesterValue(presenter.getTesterValue());
  }

  String getTesterValue() {
    return testerComponent.getTesterValue();
  }

}
