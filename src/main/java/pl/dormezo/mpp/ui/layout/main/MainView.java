package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.ui.Component;

import pl.dormezo.mpp.util.ui.BuildVersionLabel;

/**
 * Main frame (header, sub-header, main area); showView puts a screen into the main area.
 */
public interface MainView extends Component {

    void init(MainPresenter presenter, BuildVersionLabel applicationVersion);

    void showView(Component view);

    Component getView();
}
