/*
 * Native button whose caption is rendered as HTML, with two line breaks pushing the text below its
 * icon.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.server.Resource;
import com.vaadin.ui.NativeButton;

public final class VerticalButton extends NativeButton {

    private static final long serialVersionUID = 6133541226365955565L;

    public VerticalButton(String caption, Resource icon) {
        setCaptionAsHtml(true);
        setCaption("<br><br>" + caption);
        setIcon(icon);
    }
}
