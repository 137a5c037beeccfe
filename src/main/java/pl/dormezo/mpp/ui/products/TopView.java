/*
 * Vaadin custom layout for the top page, read either from the work-directory layout file or from a
 * named theme template.
 */
package pl.dormezo.mpp.ui.products;

import com.vaadin.ui.CustomLayout;

import java.io.FileInputStream;
import java.io.IOException;

import pl.dormezo.mpp.utils.WorkDirUtils;

class TopView extends CustomLayout {

    private static final long serialVersionUID = 2879299243810470369L;

    TopView() throws IOException {
        super(new FileInputStream(WorkDirUtils.getLayoutFile()));
    }

    TopView(String defaultLayout) {
        super(defaultLayout);
    }
}
