package bg.market.purchase.ordering;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets of weekdays stored as a 7-bit mask: the day with {@link DayOfWeek#getValue} {@code v}
 * is bit {@code 1 << (v - 1)}, so Monday is bit 0 and Sunday bit 6.
 */
public final class Weekdays {

    /** Empty mask. */
    public static final int NONE = 0;
    /** Mask of every day of the week. */
    public static final int ALL = 0b1111111;
    /** Weekdays MON-FRI. */
    public static final int WORKDAYS = 0b0011111;

    /** Short day names, Monday first. */
    static final String[] SHORT = {"пн", "вт", "ср", "чт", "пт", "сб", "нд"};
    /** Full day names, Monday first. */
    static final String[] LONG = {"понеделник", "вторник", "сряда", "четвъртък", "петък", "събота", "неделя"};

    private Weekdays() {}

    /** Bit for the day. */
    public static int bit(DayOfWeek day) {
        // Monday gives 1 and Sunday gives 64.
        return 1 << (day.getValue() - 1);
    }

    /** Is the day in the mask. */
    public static boolean has(int mask, DayOfWeek day) {
        return (mask & bit(day)) != 0;
    }

    /** Mask from a sequence of days. */
    public static int of(DayOfWeek... days) {
        int mask = 0;
        for (DayOfWeek day : days) {
            mask |= bit(day);
        }
        return mask;
    }

    /** The mask without bits above Sunday; 0 for {@code null}. */
    public static int clean(Integer mask) {
        return mask == null ? NONE : mask & ALL;
    }

    /** Number of days in the mask. */
    public static int count(int mask) {
        return Integer.bitCount(mask & ALL);
    }

    /** The days in the mask, Monday to Sunday. */
    public static List<DayOfWeek> days(int mask) {
        List<DayOfWeek> days = new ArrayList<>();
        for (DayOfWeek day : DayOfWeek.values()) {
            if (has(mask, day)) {
                days.add(day);
            }
        }
        return days;
    }

    /**
     * Short text for the mask: every day and Monday to Friday have their own text, otherwise
     * a comma list of the short day names.
     */
    public static String shortText(int mask) {
        // High bits are dropped first, so they never block the every-day or workday text. An empty
        // mask gives an empty string.
        int clean = mask & ALL;
        if (clean == ALL) {
            return "всеки ден";
        }
        if (clean == WORKDAYS) {
            return "пн-пт";
        }
        List<String> parts = new ArrayList<>();
        for (DayOfWeek day : days(clean)) {
            parts.add(SHORT[day.getValue() - 1]);
        }
        return String.join(", ", parts);
    }

    /** The short name of the day. */
    public static String shortName(DayOfWeek day) {
        return SHORT[day.getValue() - 1];
    }

    /** The full name of the day. */
    public static String longName(DayOfWeek day) {
        return LONG[day.getValue() - 1];
    }

    /** Monday of the week in which the date falls. */
    public static LocalDate monday(LocalDate day) {
        // A Monday returns itself, and a Sunday goes back six days.
        return day.minusDays(day.getDayOfWeek().getValue() - 1L);
    }

    /** Mask from flags in order Monday to Sunday: {@code true} marks a closed day. */
    public static int mask(boolean[] closed) {
        int mask = 0;
        // Flag i sets bit i, the same layout as bit(). Flags past the seventh are ignored, and
        // null gives an empty mask.
        for (int i = 0; closed != null && i < Math.min(7, closed.length); i++) {
            if (closed[i]) {
                mask |= 1 << i;
            }
        }
        return mask;
    }
}
