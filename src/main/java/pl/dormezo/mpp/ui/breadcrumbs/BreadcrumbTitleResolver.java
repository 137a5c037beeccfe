/*
 * Turns one path segment of a breadcrumb trail into its caption. A title from the event parameters
 * is used when the segment is the last segment of the shown presenter's Navigateable path and the
 * parameters carry a TitleResolver or a tree node. Otherwise known segments get a title built from
 * the parameter object's type. Every other segment falls back to the message key "nav." plus the
 * segment, including the home element, whose parameters are null.
 */
package pl.dormezo.mpp.ui.breadcrumbs;

import java.lang.annotation.Annotation;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.TitleResolver;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.mp.function.details.EditFunctionRequest;

/**
 * Resolves {@link Breadcrumbs} label from given parameters
 *
 */
class BreadcrumbTitleResolver {

    /**
     * Returns {@link Breadcrumbs} label.
     */
    String getBreadcrumbElementTitle(ShowEventParameters parameters, String uriFragment) {
        // Example: a presenter annotated with "/settings/roleDetails" whose parameters hold a node
        // gives the node's title for the "roleDetails" segment, while the "settings" segment goes
        // on to the switch below.
        if (canBeUseTitleResolver(parameters, uriFragment)) {
            if (parameters.getOther() instanceof TitleResolver) {
                return ((TitleResolver) parameters.getOther()).getTitle();
            }

            return parameters.getNode().getTitle();
        }

        if (Objects.nonNull(parameters)) {
            // The tag, role, right and region cases cast getOther() to the type their screen puts
            // there, so any other object type there throws ClassCastException.
            switch (uriFragment) {
                case "parameter":
                    return resolveParameterTitle(parameters.getOther());
                case "tag_details":
                    return resolveCategoryTitle((TagDto) parameters.getOther());
                case "roleDetails":
                    return resolveSystemRoleTitle((SystemRole) parameters.getOther());
                case "rightDetails":
                    return resolveSystemRightTitle((SystemRightDto) parameters.getOther());
                case "regionDetail":
                    return resolveRegionTitle((RegionDto) parameters.getOther());
                // A function screen may pass either an edit request wrapping the function or the
                // function itself; anything else is treated as a new function.
                case "function":
                    FunctionDto f;
                    if (parameters.getOther() instanceof EditFunctionRequest) {
                        f = ((EditFunctionRequest) parameters.getOther()).getInputFunction();
                    } else if (parameters.getOther() instanceof FunctionDto) {
                        f = (FunctionDto) parameters.getOther();
                    } else {
                        f = null;
                    }
                    return resolveFunctionTitle(f);
                default:
                    break;
            }
        }

        // Example: the home element passes "home", so its caption is the message for "nav.home".
        return Messages.message("nav." + uriFragment);
    }

    private boolean canBeUseTitleResolver(ShowEventParameters parameters, String uriFragment) {
        return (parameters != null)
                && ((parameters.getOther() instanceof TitleResolver) || (parameters.getNode() != null))
                && isUriFragmentToResolve(parameters.getPresenterClass(), uriFragment);
    }

    /**
     * An absent or unsaved right shows the lowercased "new right" caption instead of a code.
     */
    private String resolveSystemRightTitle(SystemRightDto rightItem) {
        if ((rightItem == null) || (rightItem.isNewObject())) {
            return (Messages.message("settings.right.newRightTitle").toLowerCase());
        }

        return (rightItem.getCode());
    }

    private String resolveSystemRoleTitle(SystemRole roleItem) {
        if ((roleItem == null) || (roleItem.isNewObject())) {
            return (Messages.message("settings.roles.newRoleTitle").toLowerCase());
        }

        return (roleItem.getCode());
    }

    /**
     * Unlike the role and right cases, a null tag is rejected with NullPointerException rather
     * than treated as new.
     */
    private String resolveCategoryTitle(TagDto category) {
        Objects.requireNonNull(category);
        if (category.isNewObject()) {
            return Messages.message("parametrization.tags.addTag").toLowerCase();
        }

        return (category.getName());
    }

    /**
     * A String in the parameters is the parameter name itself; any other value, null included,
     * means a parameter being created.
     */
    private String resolveParameterTitle(Object parameterName) {
        if (parameterName instanceof String) {
            return String.valueOf(parameterName);
        }
        return Messages.message("parametrization.parameters.newParameter");
    }

    private String resolveRegionTitle(RegionDto item) {
        if (item != null) {
            return item.getCode();
        }
        return Messages.message("region.new");
    }

    private String resolveFunctionTitle(FunctionDto item) {
        if (item != null) {
            return item.getName();
        }
        return Messages.message("parametrization.functions.new");
    }

    /**
     * Only the first Navigateable annotation counts, and only its last path segment:
     * "/a/b/tag_details" yields "tag_details". Without the annotation the value stays null, so no
     * non-null fragment matches.
     */
    private boolean isUriFragmentToResolve(Class<?> presenterClass, String uriFragment) {
        Annotation[] annotations = presenterClass.getAnnotations();
        String uriToResolve = null;

        for (Annotation annotation : annotations) {
            if (annotation instanceof Navigateable) {
                String[] uri = ((Navigateable) annotation).value().split("/");
                uriToResolve = uri[uri.length - 1];
                break;
            }
        }

        return StringUtils.equals(uriFragment, uriToResolve);
    }

}
