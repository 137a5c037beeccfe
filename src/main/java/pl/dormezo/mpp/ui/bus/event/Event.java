/*
 * An EventObject whose source is always a String id, paired with a Type and an optional parameter
 * whose class depends on that type. The constructor is private, so every event comes from a static
 * factory, which chooses the source id and attaches ShowEventParameters to SHOW events,
 * UpdateTreeParameters to tree events, and strings or the current user name to some others.
 * Listeners read the type, cast the parameter accordingly, and can halt further delivery through
 * the propagation flag.
 */
package pl.dormezo.mpp.ui.bus.event;

import java.util.EventObject;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.tree.TreeNode;

public class Event extends EventObject {

	public static final String PUBLISH_SOURCE = "PUBLISH";
	private static final long serialVersionUID = 1L;

	public enum Type {
		SHOW, UPDATE_TREE, RELOAD_TREE_NODE_CHILDREN, UPDATE_WORK_SESSION, RELOAD_DOMAIN_PROFILES,

		ACCORDIONSELECTION_OPEN, ACCORDIONSELECTION_CLOSE,

		REGION_VERSION_CHANGE,

		PAR_FUN_CHANGE_TO_RELOAD,

		// change only selected tab
		SELECT_TREE_NODE,

		OPEN_TREE_NODE,

		REBASE_NECESSARY,

		//tells all update panel content is a change
		WORKSESSION_ELEMENT_CHANGE,

		NEW_RECENT,

		TESTER_UPDATE,

		REFRESH_LICENSE;
	}

	private Type type;
	/**
	 * Skipped by Java serialization, so a deserialized event has a null parameter.
	 */
	private transient Object parameter;

	/**
	 * One-way flag: stopPropagation sets it and nothing here clears it.
	 */
	private boolean propagationStopped = false;
	private static final String UNKNOWN = "UNKNOWN";
	private static final String HISTORY = "HISTORY";

	private Event(String sourceId, Type type) {
		// EventObject rejects a null source with IllegalArgumentException, so a factory given a
		// null sourceId fails here.
		super(sourceId);
		this.type = type;
	}

	public String getSourceId() {
		// The cast holds because the only constructor takes a String source.
		return (String) getSource();
	}

	public Type getType() {
		return type;
	}

	public Object getParameter() {
		return parameter;
	}

	@Override
	public String toString() {
		// Lists the type and any non-null parameter, but neither the source id nor the propagation
		// flag.
		StringBuilder builder = new StringBuilder();
		builder.append("Event [type=");
		builder.append(type);
		if (parameter != null) {
			builder.append(", parameter=");
			builder.append(parameter);
		}
		builder.append("]");
		return builder.toString();
	}

	public boolean shouldStopPropagation() {
		return propagationStopped;
	}

	public void stopPropagation() {
		propagationStopped = true;
	}

	/**
	 * Changes this event and returns it rather than a copy, which lets factories chain the call.
	 */
	public Event withParameter(Object parameter) {
		this.parameter = parameter;
		return this;
	}

	public static Event newShowEvent(String sourceId, String elementUri) {
		Event event = new Event(sourceId, Type.SHOW);
		// Carries only a URI; the presenter class stays null, so RecentHistory never records such
		// an event.
		ShowEventParameters parameter = new ShowEventParameters(null);
		parameter.setUri(elementUri);
		event.withParameter(parameter);
		return event;
	}

	public static Event newShowFromMenu(Class<? extends ShowablePresenter> presenterClass) {
		Event event = new Event("MENU", Type.SHOW);
		ShowEventParameters parameter = new ShowEventParameters(presenterClass);
		// Menu events leave other null, so they are not added to the recent list either.
		parameter.setFireFromMenu(true);
		event.withParameter(parameter);
		return event;
	}

	public static Event newShowEvent(Class<? extends ShowablePresenter> presenterClass) {
		return newShowEvent(UNKNOWN, presenterClass);
	}

	public static Event newShowEvent(String sourceId, Class<? extends ShowablePresenter> presenterClass) {
		Event event = new Event(sourceId, Type.SHOW);
		event.withParameter(new ShowEventParameters(presenterClass));
		return event;
	}

	public static Event newShowEvent(Class<? extends ShowablePresenter> presenterClass, TreeNode node) {
		return newShowEvent(UNKNOWN, presenterClass, node);
	}

	public static Event newShowEvent(String sourceId, Class<? extends ShowablePresenter> presenterClass, TreeNode node) {
		Event event = new Event(sourceId, Type.SHOW);
		ShowEventParameters parameter = new ShowEventParameters(presenterClass);
		parameter.setNode(node);
		event.withParameter(parameter);
		return event;
	}

	public static Event newShowEvent(Class<? extends ShowablePresenter> presenterClass, Object param) {
		return newShowEvent(UNKNOWN, presenterClass, param);
	}

	public static Event newShowEvent(String sourceId, Class<? extends ShowablePresenter> presenterClass, Object param) {
		Event event = new Event(sourceId, Type.SHOW);
		ShowEventParameters parameter = new ShowEventParameters(presenterClass);
		parameter.setOther(param);
		event.withParameter(parameter);
		return event;
	}

	public static Event newUpdateTreeEvent(UpdateTreeParameters parameters) {
		return newUpdateTreeEvent("UNKNONW", parameters);
	}

	public static Event newUpdateTreeEvent(String sourceId, UpdateTreeParameters parameters) {
		Event event = new Event(sourceId, Type.UPDATE_TREE);
		event.withParameter(parameters);
		return event;
	}

	public static Event newReloadTreeNodeChildrenEvent(UpdateTreeParameters parameters) {
		return newReloadTreeNodeChildrenEvent("UNKNONW", parameters);
	}

	public static Event newReloadTreeNodeChildrenEvent(String sourceId, UpdateTreeParameters parameters) {
		Event event = new Event(sourceId, Type.RELOAD_TREE_NODE_CHILDREN);
		event.withParameter(parameters);
		return event;
	}

	public static Event newOpenTreeNodeChildrenEvent(UpdateTreeParameters parameter) {
		Event event = new Event(UNKNOWN, Type.OPEN_TREE_NODE);
		event.withParameter(parameter);
		return event;
	}

	public static Event newReloadDomainProfilesEvent() {
		return new Event(UNKNOWN, Type.RELOAD_DOMAIN_PROFILES);
	}

	public static Event newReloadDomainProfilesEvent(String profileCode) {
		Event event = new Event(UNKNOWN, Type.RELOAD_DOMAIN_PROFILES);
		event.withParameter(profileCode);
		return event;
	}

	public static Event newAccordionSelectionOpen(String sourceId) {
		return new Event(sourceId, Type.ACCORDIONSELECTION_OPEN);
	}

	public static Event newAccordionSelectionClose(String sourceId) {
		return new Event(sourceId, Type.ACCORDIONSELECTION_CLOSE);
	}

	public static Event newRegionVersionChanged(String sourceId) {
		return new Event(sourceId, Type.REGION_VERSION_CHANGE);
	}

	public static Event newRebaseNecessary() {
		return new Event("SESSION", Type.REBASE_NECESSARY);
	}

	public static Event parFunChanged(String sourceId) {
		return new Event(sourceId, Type.PAR_FUN_CHANGE_TO_RELOAD);
	}

	public static Event newSelectTreeNodeEvent(UpdateTreeParameters parameters) {
		Event event = new Event(UNKNOWN, Type.SELECT_TREE_NODE);
		event.withParameter(parameters);
		return event;
	}

	public static Event newHistoryShow(ShowEventParameters params) {
		// Wraps the given parameters under the HISTORY source without copying them.
		Event event = new Event(HISTORY, Type.SHOW);
		event.withParameter(params);
		return event;
	}

	public static Event newRecentShow(ShowEventParameters params) {
		// The flag is set on the caller's params object itself, which RecentHistory passes
		// straight from the incoming event, so that event sees the change too.
		Event event = new Event("RECENT", Type.SHOW);
		//we push show event that has not been visited yet - so we detect fireFromBack
		params.setFireFromBack(false);
		event.withParameter(params);
		return event;
	}

	public static Event newShowBackEvent(Class<? extends ShowablePresenter> presenter) {
		Event event = new Event(HISTORY, Type.SHOW);
		ShowEventParameters parameter = new ShowEventParameters(presenter);
		// Back navigation events get fireFromBack true, the reverse of newRecentShow.
		parameter.setFireFromBack(true);
		event.withParameter(parameter);
		return event;
	}

	public static Event newWSElementChange() {
		Event event = new Event("update", Type.WORKSESSION_ELEMENT_CHANGE);
		// The parameter is the current user name.
		event.withParameter(LoginHelper.getCurrentUserName());
		return event;
	}

	public static Event newRecent() {
		// Fired by RecentHistory after each push; the parameter is the login name, the same key
		// RecentProvider uses to choose a history.
		Event event = new Event(HISTORY, Type.NEW_RECENT);
		event.withParameter(LoginHelper.getCurrentUserName());
		return event;
	}

	public static Event testerUpdate(String value) {
		Event event = new Event("FUNCTION", Type.TESTER_UPDATE);
		event.withParameter(value);
		return event;
	}

	public static Event refreshLicenseInfo() {
		return new Event("license", Type.REFRESH_LICENSE);
	}
}
