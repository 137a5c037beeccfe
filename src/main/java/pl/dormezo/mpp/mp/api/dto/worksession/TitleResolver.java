package pl.dormezo.mpp.mp.api.dto.worksession;

/**
 * An object that gives its own title for the breadcrumbs.
 */
public interface TitleResolver {

    String getTitle();
}
