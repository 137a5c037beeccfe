/*
 * Builds an alphabetically sorted list of autocomplete suggestions for one class, merging optional
 * hand-written entries with entries that ClassDescriptor derives from the class. Entries are keyed
 * by display text. The two-argument constructor scans manual entries first and automatic ones only
 * fill gaps, so a manual entry beats an automatic one with the same display.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.mp.service.function.rhino.suggester.inspector.ClassDescriptor;

/**
 * Klasa kompilująca listę podpowiedzi do interfejsu rhino.
 * Źródłem podpowiedzi jest klasa oraz opcjonalna kolekcja z dodatkowymi wpisami.
 */
public class RhinoDescriptor {
    /**
     * One entry per display text; among manual entries with the same display, the last one in the
     * collection wins.
     */
    private final Map<String, RhinoSuggestion> map = new HashMap<>();

    public RhinoDescriptor(Class<?> clazz, Collection<RhinoSuggestion> suggList) {
        scanManual(suggList);
        scanAuto(clazz);
    }

    public RhinoDescriptor(Class<?> clazz) {
        this.scanAuto(clazz);
    }

    /**
     * Builds a new list on each call, ordered case-insensitively by display, so "Add" and "add"
     * sort together.
     */
    public List<RhinoSuggestion> getSuggestions() {
        List<RhinoSuggestion> list = new ArrayList<>(map.values());
        list.sort((o1, o2) -> o1.getDisplay().compareToIgnoreCase(o2.getDisplay()));
        return list;
    }

    /**
     * A null collection is allowed and adds nothing.
     */
    final void scanManual(Collection<RhinoSuggestion> suggList) {
        if (suggList != null) {
            for (RhinoSuggestion sugg : suggList) {
                map.put(sugg.getDisplay(), sugg);
            }
        }
    }

    final void scanAuto(Class<?> clazz) {
        // putIfAbsent keeps any manual entry already stored under the same display.
        new ClassDescriptor(clazz).getSuggestions().forEach(suggestion -> map.putIfAbsent(suggestion.getDisplay(), suggestion));
    }
}
