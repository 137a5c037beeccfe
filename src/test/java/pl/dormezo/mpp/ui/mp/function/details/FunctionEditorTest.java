/*
 * Drives the function editing screen end to end inside a running Spring Boot context. The test
 * opens a logged-in UI and asks the event bus to show the edit presenter. It fills the name field,
 * found by its localized caption, and types a body into the editor before clicking save. The main
 * content must then be the details view with the same code and body, whose additional action
 * button opens a popup window. A rename through the details presenter must then put the renamed
 * function on screen. The UI opened here is torn down after each test through UiTestSupport.close.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Code typed into the function editor is bound to the function, saved, and shown again in the
 * function's details, whose "more" popup button opens its actions, and a rename there lands.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class FunctionEditorTest {

    @Autowired
    private ApplicationContext ctx;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    void editorHoldsSavedCodeAndMoreButtonOpensItsActions() {
        // Opening and logging in comes first, because the event bus call and the main-content
        // lookups below act on the UI this returns.
        UI ui = UiTestSupport.openAndLogIn(ctx);
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(FunctionEditPresenter.class));
        FunctionEdit edit = (FunctionEdit) UIUtils.getMainContent();
        // The name field is picked by its caption from the message bundle, so a renamed caption
        // key fails here at orElseThrow rather than at a later assertion.
        find(edit, TextField.class).filter(t -> Messages.message("parametrization.functions.properties.name").equals(t.getCaption()))
                .findFirst().orElseThrow().setValue("tui.editor.fun");
        edit.editor.setValue("return 42;");
        // Setting the editor's value alone must already update the bound function's implementation
        // body, before anything is saved.
        assertThat(edit.getBoundedFunction().getImpl().getBody()).isEqualTo("return 42;");

        // String.valueOf turns a null caption into the text "null" instead of throwing; contains
        // rather than equals lets the save caption carry extra text.
        find(edit, Button.class).filter(b -> String.valueOf(b.getCaption()).contains(Messages.message("common.save"))).findFirst().orElseThrow().click();

        // After the save click the main content is expected to have been replaced by the details
        // view; any other content makes this cast throw.
        FunctionDetails details = (FunctionDetails) UIUtils.getMainContent();
        assertThat(details.getBoundedFunction().getCode()).isEqualTo("tui.editor.fun");
        assertThat(details.editor.getValue()).isEqualTo("return 42;");
        details.getAdditionalActionBtn().click();
        // The popup is recognised by identity: some open window must hold the very component that
        // the button's getContent returns.
        assertThat(ui.getWindows()).anyMatch(w -> w.getContent() == details.getAdditionalActionBtn().getContent());

        // The presenter is called directly, without any dialog, and the main content is read again
        // because the details view on screen is expected to be replaced.
        ctx.getBean(FunctionDetailsPresenter.class).changeName(details.getBoundedFunction(), "tui.editor.renamed");
        assertThat(((FunctionDetails) UIUtils.getMainContent()).getBoundedFunction().getCode()).isEqualTo("tui.editor.renamed");
    }
}
