package bg.market.purchase.ordering;

/**
 * The official calendar changed; {@code what} describes the change.
 */
public record CalendarChangedEvent(String what) {
}
