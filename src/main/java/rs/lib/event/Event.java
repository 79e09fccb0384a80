/*
 * Base type that an EventDispatcher hands to its listeners; it carries no data of its own.
 */
package rs.lib.event;

public class Event {
}
