/*
 * Decorator that passes each import result to another handler inside a UIRepaintUtil.repaint call;
 * wrap is the factory that returns it typed as the plain interface.
 */
package pl.dormezo.mpp.util.ui.exportimport;

import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;

/**
 * Implementacja ImportResultHandler wywolujaca opakowany handler przez UIRepaintUtil.repaint
 */
public class ImportResultHandlerGUI implements ImportResultHandler {

    private final ImportResultHandler wrapped;

    public static ImportResultHandler wrap(ImportResultHandler wrapped){
        return new ImportResultHandlerGUI(wrapped);
    }

    @Override
    public void handleResult(ImportStatus status) {
        UIRepaintUtil.repaint(() -> wrapped.handleResult(status));
    }

    public ImportResultHandlerGUI(ImportResultHandler wrapped) {
        this.wrapped = wrapped;
    }
}
