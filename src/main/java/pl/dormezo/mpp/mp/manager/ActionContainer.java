/*
 * Tracks which Trackable elements are pending update and which are pending deletion, holding each
 * list in its own ElementContainer so entries can be found by id or by code and version. The two
 * setters first remove the element by id from both containers, so an id moved from update to
 * delete, or back, ends up in only one list. Removal by code and version or by id clears both
 * containers.
 */
package pl.dormezo.mpp.mp.manager;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.Trackable;

/**
 * {@link Trackable} elements needed to be updated/deleted
 */
public class ActionContainer<T extends Trackable> {
    private ElementContainer<T> toUpdate = new ElementContainer<>();
    private ElementContainer<T> toDelete = new ElementContainer<>();

    /**
     * Removing by id first means a newer object with the same id supersedes the one already
     * queued.
     */
    public void setToUpdate(T t) {
        remove(t);
        toUpdate.add(t);
    }

    public void setToDelete(T t) {
        remove(t);
        toDelete.add(t);
    }

    public List<T> getToUpdate() {
        return toUpdate.getAll();
    }

    public List<T> getToDelete() {
        return toDelete.getAll();
    }

    public boolean isToUpdate(String code, String ver) {
        return toUpdate.contains(code, ver);
    }

    public boolean isToDelete(String code, String ver) {
        return toDelete.contains(code, ver);
    }

    public T getToUpdate(String code, String ver) {
        return toUpdate.get(code, ver);
    }

    public T getToUpdate(int id) {
        return toUpdate.get(id);
    }

    public T getToDelete(String code, String ver) {
        return toDelete.get(code, ver);
    }

    public void remove(String code, String ver) {
        toUpdate.remove(code, ver);
        toDelete.remove(code, ver);
    }

    public void remove(int id) {
        toUpdate.remove(id);
        toDelete.remove(id);
    }

    public void remove(T t) {
        remove(t.getId());
    }

    public boolean isEmpty() {
        return toUpdate.isEmpty() && toDelete.isEmpty();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ActionContainer[");
        if (!toUpdate.isEmpty()) {
            sb.append("\n" + " toUpdate:").append("\n").append(toUpdate);
        }
        if (!toDelete.isEmpty()) {
            sb.append("\n" + " toDelete:").append("\n").append(toDelete);
        }
        sb.append(']');
        return sb.toString();
    }
}
