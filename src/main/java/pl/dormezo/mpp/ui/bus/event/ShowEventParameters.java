/*
 * Holds the data of a SHOW event: a presenter class fixed at construction, plus a settable node,
 * extra object, URI and navigation flags. The package-private constructor limits creation to this
 * package's factories, and copyToBack derives a variant for back navigation.
 */
package pl.dormezo.mpp.ui.bus.event;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.actions.NavigationAction;
import pl.dormezo.mpp.ui.tree.TreeNode;

@ToString
@Getter
public class ShowEventParameters {

	private Class<? extends ShowablePresenter> presenterClass;
	@Setter
	private NavigationAction backAction;
	@Setter
	private TreeNode node;
	@Setter
	private Object other;
	@Setter
	private String uri;
	@Setter
	private boolean navigationForbidden;
	@Setter
	private boolean fireFromMenu;
	@Setter
	private boolean fireFromBack;
	@Setter
	private boolean forceActive;

	ShowEventParameters(Class<? extends ShowablePresenter> presenterClass) {
		this.presenterClass = presenterClass;
	}

	public boolean hasOpenElementExtraInformation() {
		// Returns false when other is null, since instanceof rejects null.
		return other instanceof OpenElementDto;
	}

	public ShowEventParameters copyToBack() {
		// Shallow copy: node and other are shared references, and backAction is not copied, so it
		// stays null.
		ShowEventParameters clone = new ShowEventParameters(presenterClass);
		//not from menu - thus opens selection if multi
		clone.fireFromMenu = false;
		clone.navigationForbidden = navigationForbidden;
		clone.node = node;
		clone.other = other;
		clone.uri = uri;
		clone.fireFromBack = true;
		//copy for back - we should be active after all
		clone.forceActive = true;
		return clone;
	}

}
