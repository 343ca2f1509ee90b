/*
 * Holds a weekday mask with cadence 0 for weekly, 2 for every other day or 14 for every other
 * week, anchored by phase. deliversOn decides each single date, and nextOnOrAfter and nextAfter
 * scan forward through it. text renders the rhythm in Bulgarian.
 */
package bg.market.purchase.ordering;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/** Delivery weekdays, with the cadence that marks every other day or every other week. */
public record DeliveryRhythm(int weekdays, int cadenceDays, LocalDate phase) {

    /**
     * Searches give up after 60 days and return null.
     */
    private static final int SEARCH_DAYS = 60;

    public static final DeliveryRhythm NONE = new DeliveryRhythm(0, 0, null);

    public boolean isEmpty() {
        return (weekdays & Weekdays.ALL) == 0;
    }

    public boolean deliversOn(LocalDate day) {
        if (isEmpty() || day == null) return false;
        // Every other day ignores the weekday mask. Parity is counted from phase, or from the
        // epoch day when phase is null.
        if (cadenceDays == 2) {
            return phase != null ? Math.floorMod(ChronoUnit.DAYS.between(phase, day), 2) == 0
                : Math.floorMod(day.toEpochDay(), 2) == 0;
        }
        if (!Weekdays.has(weekdays, day.getDayOfWeek())) return false;
        if (cadenceDays == 14 && phase != null) {
            // Both dates are moved back to their Monday, so whole weeks between them decide: an
            // even count delivers.
            LocalDate weekA = phase.minusDays(phase.getDayOfWeek().getValue() - 1L);
            LocalDate weekB = day.minusDays(day.getDayOfWeek().getValue() - 1L);
            return Math.floorMod(ChronoUnit.WEEKS.between(weekA, weekB), 2) == 0;
        }
        return true;
    }

    public LocalDate nextOnOrAfter(LocalDate from) {
        if (isEmpty() || from == null) return null;
        LocalDate day = from;
        // With cadence 14 and no phase, the check falls through to a plain weekly rule.
        for (int i = 0; i < SEARCH_DAYS; i++) {
            if (deliversOn(day)) return day;
            day = day.plusDays(1);
        }
        return null;
    }

    public LocalDate nextAfter(LocalDate day) {
        return day == null ? null : nextOnOrAfter(day.plusDays(1));
    }

    public String text() {
        if (isEmpty()) return "";
        if (cadenceDays == 2) return "през ден";
        String days = Weekdays.shortText(weekdays);
        return cadenceDays == 14 ? days + " през седмица" : days;
    }
}
