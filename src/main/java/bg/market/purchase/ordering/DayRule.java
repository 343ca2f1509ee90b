package bg.market.purchase.ordering;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A special-day rule: when it applies (calendar anchor plus a window around it),
 * to which items it applies (scope), and how it changes the ordered quantity
 * (a fixed factor or a learned one).
 */
public record DayRule(
        UUID id,
        String kind,
        String name,
        /*
         * How the anchor days are found: one of WHEN_TYPES.
         */
        String whenType,
        int dayOfMonth,   // MONTH_DAY / YEARLY: 1-31, clipped to the month length; <= 0 means the last day. PENSION_*: start day.
        int month,        // YEARLY: 1-12.
        int endDay,       // PENSION_*: the last day of the payment window (default 20).
        int bankDays,     // PENSION_*: how many days from the start the payment goes through the bank (default 3).
        LocalDate fromDay,
        LocalDate toDay,
        int weekdays,        // WEEKDAYS: a Weekdays mask.
        int easterFrom,      // EASTER: offset in days from Orthodox Easter.
        int easterTo,
        String shift,        // When the anchor falls on a non-working day (weekend / holiday): NONE, PREVIOUS_WORKING or NEXT_WORKING.
        int beforeDays,      // The rule starts this many days BEFORE the anchor day (e.g. "5 days before payday").
        int afterDays,       // ... and ends this many days AFTER it.
        String scope,
        String scopeKey,
        boolean learn,
        double factor,       // Fixed multiplier, shown for rules that do not learn.
        /*
         * Stable identity for learn rules. When null or blank, key() falls back to id.
         */
        String learnKey
) {
    public static final String PAYDAY = "PAYDAY";
    public static final String PENSION = "PENSION";
    public static final String SCHOOL = "SCHOOL";
    public static final String OWN = "OWN";

    public static final List<String> KINDS = List.of(PAYDAY, PENSION, SCHOOL, OWN);

    /** A fixed calendar day of the month. */
    public static final String MONTH_DAY = "MONTH_DAY";
    /** A fixed month and day every year. */
    public static final String YEARLY = "YEARLY";
    /** A fixed start/end date - an academic year, a national campaign. */
    public static final String DATE_RANGE = "DATE_RANGE";
    /** Every week on the chosen weekdays. */
    public static final String WEEKDAYS = "WEEKDAYS";
    /** A window around Orthodox Easter. */
    public static final String EASTER = "EASTER";
    /** Pension payment days through the bank: the first bank days of the window. */
    public static final String PENSION_BANK = "PENSION_BANK";
    /** Pension payment days through the post office: the rest of the window. */
    public static final String PENSION_POST = "PENSION_POST";

    public static final List<String> WHEN_TYPES = List.of(MONTH_DAY, YEARLY, DATE_RANGE, WEEKDAYS, EASTER, PENSION_BANK, PENSION_POST);

    /** No shift - the anchor stays on a non-working day. */
    public static final String NONE = "NONE";
    public static final String PREVIOUS_WORKING = "PREVIOUS_WORKING";
    public static final String NEXT_WORKING = "NEXT_WORKING";
    public static final List<String> SHIFTS = List.of(NONE, PREVIOUS_WORKING, NEXT_WORKING);

    public static final String ALL = "ALL";
    public static final String GROUP = "GROUP";
    public static final String ARTICLE = "ARTICLE";

    public static final String SCHOOL_KEY = "SCHOOL";
    public static final String SCHOOL_SUMMER_KEY = "SCHOOL_SUMMER";

    /** Pension payment window defaults. */
    static final int PENSION_START = 7;
    static final int PENSION_END = 20;
    /** Default number of bank days from the start of the window. */
    static final int PENSION_BANK_DAYS = 3;
    /** Safety bound for shifting a non-working anchor day to the next/previous working one. */
    static final int MAX_SHIFT = 10;

    static final String[] MONTHS = {"януари", "февруари", "март", "април", "май", "юни",
            "юли", "август", "септември", "октомври", "ноември", "декември"};

    /** The key events are frozen by: [learnKey] for learn rules, id for fixed ones. */
    public String key() {
        if (learn) {
            return learnKey != null && !learnKey.isBlank() ? learnKey : id.toString();
        }
        // Toggling learn changes the key even with the same id, since a learn rule without
        // learnKey uses the bare id.
        return "fixed:" + id; // a separate namespace from learn keys
    }

    /** Whether the rule applies to an item with this article id and this group. */
    public boolean appliesTo(UUID articleId, String group) {
        // A null scope counts as ALL.
        if (scope == null || ALL.equals(scope)) return true;
        if (GROUP.equals(scope)) {
            // Only the scope key is trimmed; a null scope key compares against the empty string.
            return group != null && group.equalsIgnoreCase(scopeKey == null ? "" : scopeKey.trim());
        }
        // Any scope other than ALL or GROUP, ARTICLE included, compares scopeKey as the article id
        // text, ignoring case.
        return articleId != null && scopeKey != null && articleId.toString().equalsIgnoreCase(scopeKey.trim());
    }

    /** Whether [on] falls inside the before/after window of one of the rule's anchor days. */
    public boolean matches(LocalDate on, BulgarianCalendar cal) {
        for (LocalDate anchor : anchorsAround(on, cal)) {
            // Both ends of the window are inclusive.
            if (!on.isBefore(anchor.minusDays(beforeDays))
                    && !on.isAfter(anchor.plusDays(afterDays))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Candidate anchor days around [on] - the reference points the window measures from.
     */
    List<LocalDate> anchorsAround(LocalDate on, BulgarianCalendar cal) {
        List<LocalDate> out = new ArrayList<>();
        switch (whenType == null ? "" : whenType) {
            case MONTH_DAY -> {
                YearMonth ref = YearMonth.from(on);
                // The neighbouring months catch windows that cross a month boundary: an anchor on
                // the 1st with beforeDays 5 makes 27 Jan match the 1 Feb anchor.
                for (YearMonth ym : List.of(ref.minusMonths(1), ref, ref.plusMonths(1))) {
                    add(out, shifted(dayIn(ym, dayOfMonth), cal));
                }
            }
            case YEARLY -> {
                for (int y = on.getYear() - 1; y <= on.getYear() + 1; y++) {
                    // An invalid month yields no anchors at all, so the rule never matches.
                    if (month < 1 || month > 12) break;
                    add(out, shifted(dayIn(YearMonth.of(y, month), dayOfMonth), cal));
                }
            }
            case DATE_RANGE -> {
                // The anchor is the day itself, clamped into the range, when it lies within
                // the range widened by the before/after margins.
                if (fromDay == null || toDay == null || toDay.isBefore(fromDay)
                        || on.isBefore(fromDay.minusDays(beforeDays))
                        || on.isAfter(toDay.plusDays(afterDays))) {
                    return out;
                }
                // Clamping on into the range lets matches() accept exactly the widened range: for
                // range 10-20 with beforeDays 2, on = 8 gets anchor 10, and 10 - 2 = 8 matches.
                out.add(on.isBefore(fromDay) ? fromDay : on.isAfter(toDay) ? toDay : on);
                return out;
            }
            case WEEKDAYS -> {
                // A weekday d is an anchor for on when on lies in [d - beforeDays, d + afterDays],
                // i.e. d lies in [on - afterDays, on + beforeDays]; with before 2 and after 1, on
                // = Wed scans Tue..Fri.
                for (int k = -afterDays; k <= beforeDays; k++) {
                    LocalDate d = on.plusDays(k);
                    if (Weekdays.has(weekdays, d.getDayOfWeek()) && within(d)) out.add(d);
                }
                return out;
            }
            case EASTER -> {
                for (int y = on.getYear() - 1; y <= on.getYear() + 1; y++) {
                    // Easter is only computed for the years 1900-2099.
                    if (y < 1900 || y > 2099 || easterTo < easterFrom) continue;
                    LocalDate easter = OrthodoxEaster.of(y);
                    LocalDate a = easter.plusDays(easterFrom);
                    LocalDate b = easter.plusDays(easterTo);
                    if (on.isBefore(a.minusDays(beforeDays)) || on.isAfter(b.plusDays(afterDays))) continue;
                    // The same clamp as DATE_RANGE, once per Easter year; easterTo below
                    // easterFrom yields no anchor at all.
                    out.add(on.isBefore(a) ? a : on.isAfter(b) ? b : on);
                }
            }
            case PENSION_BANK, PENSION_POST -> {
                YearMonth ref = YearMonth.from(on);
                for (YearMonth ym : List.of(ref.minusMonths(1), ref, ref.plusMonths(1))) {
                    out.addAll(pensionDays(ym, cal, PENSION_BANK.equals(whenType)));
                }
            }
            // An unknown or null whenType has no anchors, so the rule never matches.
            default -> { return out; }
        }
        // Only anchors are limited to fromDay/toDay, not the day itself, so a day before fromDay
        // can still match through beforeDays.
        out.removeIf(a -> !within(a));
        return out;
    }

    /** A whole rule validity window - the calendar part has to sit inside it. */
    private boolean within(LocalDate anchor) {
        return (fromDay == null || !anchor.isBefore(fromDay))
                && (toDay == null || !anchor.isAfter(toDay));
    }

    private static void add(List<LocalDate> out, LocalDate d) {
        // Null anchors are skipped and equal ones are kept once.
        if (d != null && !out.contains(d)) out.add(d);
    }

    /** The day-of-month clipped to the month length. {@code <= 0} means "the last day". */
    static LocalDate dayIn(YearMonth ym, int day) {
        // Day 31 in February gives the 28th or the 29th; 0 or a negative day gives the last day.
        if (day <= 0) return ym.atEndOfMonth();
        return ym.atDay(Math.min(day, ym.lengthOfMonth()));
    }

    /**
     * When an anchor falls on a non-working day, it is moved to the previous or next
     * working day. NONE leaves the non-working day alone.
     */
    LocalDate shifted(LocalDate anchor, BulgarianCalendar cal) {
        return shifted(anchor, cal, shift);
    }

    static LocalDate shifted(LocalDate anchor, BulgarianCalendar cal, String shift) {
        if (anchor == null || shift == null || NONE.equals(shift)) return anchor;
        // Any shift other than NEXT_WORKING, unknown values included, moves backwards.
        int step = NEXT_WORKING.equals(shift) ? 1 : -1;
        LocalDate d = anchor;
        // At most MAX_SHIFT steps; if no working day is found in that span, the last day reached
        // is returned even though it is non-working.
        for (int i = 0; i < MAX_SHIFT && !isWorking(d, cal); i++) d = d.plusDays(step);
        return d;
    }

    /** Whether the day is a clear working day. With no calendar - just not Sat/Sun. */
    static boolean isWorking(LocalDate d, BulgarianCalendar cal) {
        // A calendar decides alone, so it can mark a Saturday as working.
        if (cal != null) return !cal.isNonWorking(d);
        return d.getDayOfWeek() != DayOfWeek.SATURDAY
                && d.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    // ==================== pensions ====================
    //
    // Pensions are paid in a window each month: the first working days through the bank,
    // the rest of the window through the post office.

    /** The start day of the pension window. */
    int pensionStart() {
        return dayOfMonth <= 0 ? PENSION_START : dayOfMonth;
    }

    int pensionEnd() {
        return endDay <= 0 ? PENSION_END : endDay;
    }

    int pensionBankDays() {
        return bankDays <= 0 ? PENSION_BANK_DAYS : bankDays;
    }

    /**
     * The pension days of the month: the bank days at the start of the window when
     * [bankSide], otherwise the post-office days after the last bank day up to the end.
     */
    List<LocalDate> pensionDays(YearMonth month, BulgarianCalendar cal, boolean bankSide) {
        LocalDate rawStart = dayIn(month, pensionStart());
        LocalDate first = shifted(rawStart, cal);
        LocalDate endRaw = shifted(dayIn(month, pensionEnd()), cal);
        // A shifted end before the start collapses the window to the start.
        LocalDate end = endRaw.isBefore(first) ? first : endRaw;

        // The bank set: the shifted start if it is a working day, plus the working days
        // among the first bank days counted from the unshifted start.
        TreeSet<LocalDate> bank = new TreeSet<>();
        if (isWorking(first, cal)) {
            bank.add(first);
        }
        // Bank days are counted in calendar days from the unshifted start: with start 7, bankDays
        // 3 and Sat 7, Sun 8, the bank set is Mon 9 only, and the shifted start, also 9, adds
        // nothing new.
        for (int k = 0; k < pensionBankDays(); k++) {
            LocalDate d = rawStart.plusDays(k);
            if (isWorking(d, cal)) {
                bank.add(d);
            }
        }
        // Keep only bank days inside the window.
        bank.removeIf(d -> d.isBefore(first) || d.isAfter(end));

        // TreeSet order, so the bank days come back ascending.
        if (bankSide) return new ArrayList<>(bank);
        // No bank day makes the post-office side start at the first window day.
        LocalDate lastBank = bank.isEmpty() ? first.minusDays(1) : bank.last();

        List<LocalDate> post = new ArrayList<>();
        // Post-office days are every calendar day up to the end, weekends and holidays included.
        for (LocalDate d = lastBank.plusDays(1); !d.isAfter(end); d = d.plusDays(1)) {
            post.add(d);
        }
        return post;
    }

    /** The days in [from, to] the rule matches. */
    public List<LocalDate> daysBetween(LocalDate from, LocalDate to, BulgarianCalendar cal) {
        List<LocalDate> out = new ArrayList<>();
        // An empty list when from is after to; each day scans its own anchors.
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            if (matches(day, cal)) out.add(day);
        }
        return out;
    }

    /** When the rule applies - for the day editor and the storekeeper. */
    public String whenText() {
        String when = switch (whenType == null ? "" : whenType) {
            case MONTH_DAY -> dayOfMonth <= 0
                    ? "последният ден на месеца"
                    : ordinal(dayOfMonth) + " число";
            case YEARLY -> "всяка година на "
                    + (dayOfMonth <= 0 ? "края на " : dayOfMonth + " ")
                    + (month >= 1 && month <= 12 ? MONTHS[month - 1] : "?");
            case DATE_RANGE -> {
                if (fromDay == null || toDay == null) yield "период";
                yield fromDay.equals(toDay) ? OrderPlanningService.DAY.format(fromDay) : OrderPlanningService.DAY.format(fromDay) + " - " + OrderPlanningService.DAY.format(toDay);
            }
            case WEEKDAYS -> "всеки " + Weekdays.shortText(weekdays) + period();
            case EASTER -> easterFrom == easterTo ? offset(easterFrom) + " спрямо Великден"
                    : "от " + offset(easterFrom) + " до " + offset(easterTo) + " спрямо Великден";
            // Shows calendar day numbers before any shift; the actual bank days are the working
            // ones among them.
            case PENSION_BANK -> "дните " + pensionStart() + "-"
                    + (pensionStart() + pensionBankDays() - 1) + " число, работните (по банка)";
            case PENSION_POST -> "след дните по банка до " + pensionEnd() + "-о число (по пощата)";
            default -> "?";
        };
        // The before/after window around the anchor.
        if (beforeDays > 0 || afterDays > 0) {
            List<String> parts = new ArrayList<>();
            if (beforeDays > 0) parts.add("-" + beforeDays);
            if (afterDays > 0) parts.add("+" + afterDays);
            // The singular only when before + after is 1, e.g. "(-2, +1 дни)" but "(+1 ден)".
            when += " (" + String.join(", ", parts)
                    + (beforeDays + afterDays == 1 ? " ден" : " дни") + ")";
        }
        // Only the types that pass their anchors through shifted mention the shift.
        if (shift != null && !NONE.equals(shift)
                && (MONTH_DAY.equals(whenType) || YEARLY.equals(whenType)
                || PENSION_BANK.equals(whenType) || PENSION_POST.equals(whenType))) {
            when += PREVIOUS_WORKING.equals(shift)
                    ? ", при почивен ден - предния работен" : ", при почивен ден - следващия работен";
        }
        // WEEKDAYS already shows the period and DATE_RANGE is the period itself.
        if (!WEEKDAYS.equals(whenType) && !DATE_RANGE.equals(whenType)
                && (fromDay != null || toDay != null)) {
            when += period();
        }
        return when;
    }

    private String period() {
        if (fromDay == null && toDay == null) return "";
        return " (" + (fromDay == null ? "" : "от " + OrderPlanningService.DAY.format(fromDay))
                + (toDay == null ? "" : (fromDay == null ? "" : " ") + "до " + OrderPlanningService.DAY.format(toDay)) + ")";
    }

    private static String offset(int days) {
        // A zero offset reads as the day itself.
        if (days == 0) return "деня";
        return Math.abs(days) + (Math.abs(days) == 1 ? " ден" : " дни")
                + (days < 0 ? " преди" : " след");
    }

    static String ordinal(int day) {
        int d = day % 10;
        // 11-19 always take "-о", so 11-о and 12-о, but 21-во, 22-ро, 23-то.
        boolean teen = day % 100 >= 11 && day % 100 <= 19;
        if (!teen && d == 1) return day + "-во";
        if (!teen && d == 2) return day + "-ро";
        if (!teen && d == 3) return day + "-то";
        return day + "-о";
    }

    /** How the rule modifies the ordered quantity - for the day editor and the chips. */
    public String effectText() {
        return learn ? "научава се" : "×" + OrderPlanner.num(factor);
    }
}
