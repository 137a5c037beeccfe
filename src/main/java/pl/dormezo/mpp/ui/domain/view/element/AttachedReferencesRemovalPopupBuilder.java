/*
 * Turns the references attached to an element into the body of its deletion popup. Each reference
 * is resolved to its full path through DomainReferenceService, and the paths are sorted and
 * rendered as an HTML bulleted list under a fixed intro message.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.service.domain.DomainReferenceService;
import pl.dormezo.mpp.ui.Messages;

/**
 * Builds the content of the popup shown when deleting an element, listing the references attached to it.
 */
public class AttachedReferencesRemovalPopupBuilder {

    private final DomainReferenceService domainReferenceService;

    /**
     * @param references list of present references
     */
    public VerticalLayout buildContentBasedOn(List<DomainReferenceDto> references) {
        return buildContentForDeletionPopupElement(references);
    }

    private VerticalLayout buildContentForDeletionPopupElement(List<DomainReferenceDto> references) {
        // Paths sort in natural String order, so e.g. "b/x" comes before "c/a" whatever the input
        // order.
        List<String> referencesToElement = references
                .stream()
                .map(this::getFullPathToReference)
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.toList());

        VerticalLayout deletePopupContent = new VerticalLayout();
        deletePopupContent.addComponent(new Label(Messages.message("dov.deletePopup.content")));
        // With no references only the intro label is shown, so no empty list is rendered.
        if (!referencesToElement.isEmpty()) {
            deletePopupContent.addComponent(new Label(buildReferencesText(referencesToElement), ContentMode.HTML));
        }
        return deletePopupContent;
    }

    private String getFullPathToReference(DomainReferenceDto dto) {
        return domainReferenceService.getFullReferencePath(dto);
    }

    private String buildReferencesText(List<String> referencesToElement) {
        StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        // String.valueOf renders a null path as the text "null" instead of failing.
        referencesToElement.forEach(ref -> sb.append("<li>").append(escapeHtml(String.valueOf(ref))).append("</li>"));
        sb.append("</ul>");
        // The list markup is handed to the localized message as its argument.
        return Messages.message("dov.deletePopup.associatedReferences", sb.toString());
    }

    // reference paths are shown in an HTML label
    private static String escapeHtml(String text) {
        // The ampersand must be replaced first; done later, it would turn the &lt; and other
        // entities made by the following replacements into &amp;lt; and the like.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    public AttachedReferencesRemovalPopupBuilder(DomainReferenceService domainReferenceService) {
        this.domainReferenceService = domainReferenceService;
    }
}
