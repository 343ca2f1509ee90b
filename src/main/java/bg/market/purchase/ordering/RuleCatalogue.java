package bg.market.purchase.ordering;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The catalogues of day-rule candidates a product could be covered by.
 *
 * <p>The builders are {@code static} and consult no data, so they depend only
 * on calendar position.
 *
 * <ul>
 *   <li>{@link #monthDays()} - every day-of-month (31 = last), with and without
 *       {@code PREVIOUS_WORKING} shift, over the windows {@code 0/0}, {@code 0/1},
 *       {@code 1/0}, plus the named first and last weeks of the month.</li>
 *   <li>{@link #yearly} - the date or the end of the month (day 0), each
 *       {@code ±0} and {@code ±1}.</li>
 *   <li>{@link #easter()} - every offset {@code -49..+7} plus the named
 *       {@code -6..-1} and {@code +1..+6} holy and bright weeks.</li>
 * </ul>
 */
final class RuleCatalogue {

    /** Days added to a single day to make a named week. */
    static final int WEEK_WINDOW = 6;
    /** The easter run the generators offer as candidates. */
    static final int EASTER_FROM = -49;
    static final int EASTER_TO = 7;
    static final int HOLY_WEEK_FROM = -WEEK_WINDOW;
    static final int HOLY_WEEK_TO = -1;
    static final int BRIGHT_WEEK_FROM = 1;
    static final int BRIGHT_WEEK_TO = WEEK_WINDOW;

    static final String HOLY_WEEK = "Страстната седмица";
    static final String BRIGHT_WEEK = "Светлата седмица";
    static final String FIRST_WEEK = "Първата седмица на месеца";
    static final String LAST_WEEK = "Последната седмица на месеца";

    private RuleCatalogue() {
    }

    /** A candidate rule's shape - a {@link DayRule} strips down to this. */
    record Candidate(String whenType, int dayOfMonth, int month, String shift, int beforeDays, int afterDays,
                     int easterFrom, int easterTo, String name) {

        /** Builds the full day rule under the given scope. */
        DayRule rule(String scope, String scopeKey) {
            // A null shift becomes "NONE", matching key().
            return new DayRule(null, "OWN", name, whenType, dayOfMonth, month, 0, 0, null, null, 0,
                    easterFrom, easterTo, shift == null ? "NONE" : shift, beforeDays, afterDays, scope, scopeKey,
                    true, 1d, null);
        }

        /** A year's worth of this rule's days. */
        int daysAYear() {
            // The window is the day itself plus the widening on each side, with negative widths
            // counted as 0. Example: before 0, after 1 gives a window of 2, so a month day gives
            // 24 days a year.
            int window = 1 + Math.max(0, beforeDays) + Math.max(0, afterDays);
            return switch (whenType == null ? "" : whenType) {
                // This counts one window per month and does not check whether the day exists in
                // every month.
                case "MONTH_DAY" -> 12 * window;
                case "YEARLY" -> window;
                // The span length is easterTo - easterFrom + 1, plus any widening. Example: the
                // holy week -6..-1 gives 6 days. A reversed span counts as 0.
                case "EASTER" -> Math.max(0, easterTo - easterFrom + 1)
                        + Math.max(0, beforeDays) + Math.max(0, afterDays);
                default -> 0;
            };
        }

        /** A deterministic identity, readable back by {@link #parse}. */
        String key() {
            // Example: "MONTH_DAY|15|0|NONE|0|1|0|0". The name is not part of the key; parse
            // recomputes it from the fields.
            return whenType + '|' + dayOfMonth + '|' + month + '|' + (shift == null ? "NONE" : shift)
                    + '|' + beforeDays + '|' + afterDays + '|' + easterFrom + '|' + easterTo;
        }

        /** The calendar days this rule names from {@code from}, for {@code n} days. */
        boolean[] mask(LocalDate from, int n, BulgarianCalendar calendar) {
            // The rule is built under scope "ALL" with no scope key. Slot i of the mask is from
            // plus i days.
            DayRule rule = rule("ALL", null);
            boolean[] mask = new boolean[n];
            for (int i = 0; i < n; i++) {
                mask[i] = rule.matches(from.plusDays(i), calendar);
            }
            return mask;
        }

        /** Inverse of {@link #key()}; null on anything unreadable. */
        static Candidate parse(String key) {
            if (key == null) {
                return null;
            }
            // The -1 limit keeps trailing empty fields, so a key ending in "|" still splits into
            // eight parts. Extra fields beyond eight are ignored.
            String[] p = key.split("\\|", -1);
            if (p.length < 8) {
                return null;
            }
            try {
                String whenType = p[0];
                int dayOfMonth = Integer.parseInt(p[1]);
                int month = Integer.parseInt(p[2]);
                String shift = p[3];
                int before = Integer.parseInt(p[4]);
                int after = Integer.parseInt(p[5]);
                int easterFrom = Integer.parseInt(p[6]);
                int easterTo = Integer.parseInt(p[7]);
                // The factories rebuild the candidate, so fields that a type does not use are
                // dropped. Month is ignored for MONTH_DAY, shift for YEARLY, and everything but
                // easterFrom and easterTo for EASTER.
                return switch (whenType) {
                    case "MONTH_DAY" -> monthDay(dayOfMonth, shift, before, after);
                    case "YEARLY" -> yearly(month, dayOfMonth, before, after);
                    case "EASTER" -> easter(easterFrom, easterTo);
                    default -> null;
                };
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /** The month-day catalogue: dates and named weeks, under every shift policy. */
    static List<Candidate> monthDays() {
        List<Candidate> all = new ArrayList<>();
        int[][] windows = {{0, 0}, {0, 1}, {1, 0}};
        for (int d = 1; d <= 31; d++) {
            // Day 31 is stored as 0, the month's last day. The catalogue holds 31 × 2 shifts × 3
            // windows = 186 dates plus 2 named weeks, 188 in all.
            int dayOfMonth = d == 31 ? 0 : d;
            for (String shift : List.of("NONE", "PREVIOUS_WORKING")) {
                for (int[] window : windows) {
                    all.add(monthDay(dayOfMonth, shift, window[0], window[1]));
                }
            }
        }
        // Day 1 plus 6 days after gives 7 days. Day 0 (last) plus 6 days before gives the last 7
        // days.
        all.add(monthDay(1, "NONE", 0, WEEK_WINDOW));
        all.add(monthDay(0, "NONE", WEEK_WINDOW, 0));
        return all;
    }

    static Candidate monthDay(int dayOfMonth, String shift, int beforeDays, int afterDays) {
        String name;
        // Only these exact shapes with shift NONE get the week names. The PREVIOUS_WORKING
        // versions fall through to the generic text.
        if (dayOfMonth == 1 && beforeDays == 0 && afterDays == WEEK_WINDOW && "NONE".equals(shift)) {
            name = FIRST_WEEK;
        } else if (dayOfMonth == 0 && beforeDays == WEEK_WINDOW && afterDays == 0 && "NONE".equals(shift)) {
            name = LAST_WEEK;
        } else {
            // The name comes from a throwaway DayRule's whenText(). charAt(0) requires that text
            // to be non-empty.
            name = new DayRule(null, "OWN", "", "MONTH_DAY", dayOfMonth, 0, 0, 0, null, null, 0, 0, 0,
                    shift, beforeDays, afterDays, "ALL", null, true, 1d, null).whenText();
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return new Candidate("MONTH_DAY", dayOfMonth, 0, shift, beforeDays, afterDays, 0, 0, name);
    }

    /** The yearly catalogue: the date and the calendar end, under the two small widths. */
    static List<Candidate> yearly(int month, int day) {
        return List.of(yearly(month, day, 0, 0), yearly(month, day, 1, 1));
    }

    static Candidate yearly(int month, int day, int beforeDays, int afterDays) {
        // A day of 0 or less uses the end-of-month wording. A month outside 1..12 shows "?"
        // instead of indexing MONTHS.
        String name = (day <= 0 ? "Краят на " : day + " ")
                + (month >= 1 && month <= 12 ? DayRule.MONTHS[month - 1] : "?");
        if (beforeDays > 0 || afterDays > 0) {
            // Example: a width of 1 on both sides appends "(±1 ден)". Unequal widths list both
            // sides.
            name += beforeDays == afterDays
                    ? " (±" + beforeDays + (beforeDays == 1 ? " ден)" : " дни)")
                    : " (-" + beforeDays + ", +" + afterDays + " дни)";
        }
        return new Candidate("YEARLY", day, month, "NONE", beforeDays, afterDays, 0, 0, name);
    }

    /** The easter catalogue: every offset, and the named holy and bright weeks. */
    static List<Candidate> easter() {
        List<Candidate> all = new ArrayList<>();
        // The offsets -49..7 give 57 single days, plus the 2 named weeks, 59 in all.
        for (int k = EASTER_FROM; k <= EASTER_TO; k++) {
            all.add(easter(k, k));
        }
        all.add(easter(HOLY_WEEK_FROM, HOLY_WEEK_TO));
        all.add(easter(BRIGHT_WEEK_FROM, BRIGHT_WEEK_TO));
        return all;
    }

    static Candidate easter(int easterFrom, int easterTo) {
        String name;
        if (easterFrom == HOLY_WEEK_FROM && easterTo == HOLY_WEEK_TO) {
            name = HOLY_WEEK;
        } else if (easterFrom == BRIGHT_WEEK_FROM && easterTo == BRIGHT_WEEK_TO) {
            name = BRIGHT_WEEK;
        } else if (easterFrom == easterTo) {
            // Offset 0 is the day itself. ±1 takes the singular and every other offset the plural.
            name = easterFrom == 0 ? "Великден" : Math.abs(easterFrom) + (Math.abs(easterFrom) == 1 ? " ден" : " дни")
                    + (easterFrom < 0 ? " преди Великден" : " след Великден");
        } else {
            name = "От " + offset(easterFrom) + " до " + offset(easterTo) + " спрямо Великден";
        }
        return new Candidate("EASTER", 0, 0, "NONE", 0, 0, easterFrom, easterTo, name);
    }

    private static String offset(int days) {
        if (days == 0) {
            return "деня";
        }
        return Math.abs(days) + (Math.abs(days) == 1 ? " ден" : " дни") + (days < 0 ? " преди" : " след");
    }
}
