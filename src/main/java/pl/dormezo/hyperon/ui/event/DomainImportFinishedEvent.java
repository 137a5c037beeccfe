/*
 * Event type with no fields; receivers react to its type alone.
 */
package pl.dormezo.hyperon.ui.event;

public class DomainImportFinishedEvent {
}
