package pl.dormezo.mpp.ui.extension.component.url;

/**
 * What is done with the response of a URL action: PRINT shows it in a window, PARSE reads it
 * (labels, visibility).
 */
public enum UrlResponseAction {
    PRINT, PARSE
}
