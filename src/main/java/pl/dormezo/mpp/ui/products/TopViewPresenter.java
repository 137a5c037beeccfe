/*
 * Shows the application's root page. Each showView builds a fresh TopView from the work-directory
 * layout file and sets it as the main content. If the file cannot be read, it falls back to the
 * built-in "mainPage" template. The navigation tree is given an empty path.
 */
package pl.dormezo.mpp.ui.products;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@UIScope
@SpringComponent
@Navigateable("/")
public class TopViewPresenter implements ShowablePresenter {

    private static final Logger log = LoggerFactory.getLogger(TopViewPresenter.class);

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createPath(Collections.emptyList());
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        TopView view = getView();
        UIUtils.setMainContent(view);
    }

    private TopView getView() {
        TopView view;
        try {
            view = new TopView();
        } catch (IOException e) {
            // Only the exception message is logged, so a missing file produces one short warning
            // line each time the page is shown, not a stack trace.
            log.warn("Main page file is unavailable [{}] - switching to default layout!", e.getMessage());
            view = new TopView("mainPage");
        }
        return view;
    }
}
