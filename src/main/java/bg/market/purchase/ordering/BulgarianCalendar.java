package bg.market.purchase.ordering;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Bulgarian official holidays, transferred rest days and moved-day decisions.
 */
public final class BulgarianCalendar {

    public static final String EASTER = "EASTER";
    public static final String CHRISTMAS = "CHRISTMAS";
    public static final String NEW_YEAR = "NEW_YEAR";
    public static final String MOVED = "MOVED";

    public enum Kind { NORMAL, HOLIDAY, PRE_HOLIDAY }

    /**
     * A Council of Ministers decision making a day a rest day
     * ({@code rest=true}) or a regular working one ({@code rest=false}).
     */
    public record MovedDay(LocalDate day, boolean rest, String note, String source) {
    }

    /**
     * Key, year and display name of the official holiday a rest day belongs to.
     */
    public record HolidayKey(String key, int year, String name) {
    }

    /** Bulgarian holiday names by holiday key. */
    public static final Map<String, String> HOLIDAY_NAMES = holidayNames();

    /**
     * Insertion order is kept so iteration lists the holidays in calendar order with MOVED last.
     * The returned map is read-only.
     */
    private static Map<String, String> holidayNames() {
        Map<String, String> names = new LinkedHashMap<>();
        names.put("NEW_YEAR", "Нова година");
        names.put("MARCH_3", "3 март");
        names.put("EASTER", "Великден");
        names.put("MAY_1", "1 май");
        names.put("MAY_6", "Гергьовден");
        names.put("MAY_24", "24 май");
        names.put("SEP_6", "6 септември");
        names.put("SEP_22", "22 септември");
        names.put("CHRISTMAS", "Коледа");
        names.put("MOVED", "Други почивни дни");
        return Collections.unmodifiableMap(names);
    }

    /** No moved-day decisions; fixed holidays, Easter and weekend transfers still apply. */
    public static final BulgarianCalendar LAW_ONLY = new BulgarianCalendar(List.of());

    /**
     * Longest run of consecutive non-working days crossed when looking for the holiday after a
     * working day.
     */
    private static final int MAX_STRETCH = 12;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d.MM.yyyy");

    /**
     * Keyed by date, so a later decision for the same day replaces an earlier one, and movedDays()
     * comes out in date order.
     */
    private final Map<LocalDate, MovedDay> moved = new TreeMap<>();
    /**
     * Per-year caches filled on first lookup. computeIfAbsent builds each year once even under
     * concurrent reads.
     */
    private final Map<Integer, Map<LocalDate, String>> holidays = new ConcurrentHashMap<>();
    private final Map<Integer, Map<LocalDate, LocalDate>> transfers = new ConcurrentHashMap<>();

    public BulgarianCalendar(Collection<MovedDay> movedDays) {
        // A null collection gives an empty calendar. Null decisions and decisions without a date
        // are skipped.
        if (movedDays != null) {
            for (MovedDay day : movedDays) {
                if (day != null && day.day() != null) {
                    moved.put(day.day(), day);
                }
            }
        }
    }

    /** The moved-day decisions this calendar carries. */
    public List<MovedDay> movedDays() {
        // A fresh list each call, so callers cannot change the decisions held here.
        return new ArrayList<>(moved.values());
    }

    /** Official holidays of a year with their Bulgarian names; Easter days only for 1900-2099. */
    public static Map<LocalDate, String> officialHolidays(int year) {
        Map<LocalDate, String> days = fixedHolidays(year);

        // Outside 1900-2099 the year has only its fixed holidays.
        if (year >= 1900 && year <= 2099) {
            LocalDate easter = OrthodoxEaster.of(year);
            add(days, easter.minusDays(2), "Велики петък");
            add(days, easter.minusDays(1), "Велика събота");
            add(days, easter, "Великден");
            add(days, easter.plusDays(1), "Великден");
        }
        return days;
    }

    /** The fixed-date part of {@link #officialHolidays(int)}. */
    static Map<LocalDate, String> fixedHolidays(int year) {
        Map<LocalDate, String> days = new TreeMap<>();
        add(days, LocalDate.of(year, 1, 1), "Нова година");
        add(days, LocalDate.of(year, 3, 3), "Ден на Освобождението");
        add(days, LocalDate.of(year, 5, 1), "Ден на труда");
        add(days, LocalDate.of(year, 5, 6), "Гергьовден");
        add(days, LocalDate.of(year, 5, 24), "Ден на светите Кирил и Методий");
        add(days, LocalDate.of(year, 9, 6), "Ден на Съединението");
        add(days, LocalDate.of(year, 9, 22), "Ден на Независимостта");
        add(days, LocalDate.of(year, 12, 24), "Бъдни вечер");
        add(days, LocalDate.of(year, 12, 25), "Рождество Христово");
        add(days, LocalDate.of(year, 12, 26), "Рождество Христово");
        return days;
    }

    /**
     * Two holidays on one date are joined as "first, second", with fixed holidays first. If Easter
     * Monday falls on 6 May, the name is "Гергьовден, Великден". The same name added twice stays
     * single.
     */
    private static void add(Map<LocalDate, String> days, LocalDate day, String name) {
        days.merge(day, name, (existing, added) ->
                existing.equals(added) ? existing : existing + ", " + added);
    }

    /** The four Orthodox Easter rest days, Good Friday to Easter Monday. */
    public static Set<LocalDate> easterHolidays(int year) {
        if (year >= 1900 && year <= 2099) {
            LocalDate easter = OrthodoxEaster.of(year);
            return Set.of(easter.minusDays(2), easter.minusDays(1),
                    easter, easter.plusDays(1));
        }
        return Set.of();
    }

    /** Weekend fixed holidays stand for the next free working day. */
    public static Map<LocalDate, LocalDate> transfers(int year) {
        Map<LocalDate, String> holidays = officialHolidays(year);
        Map<LocalDate, LocalDate> result = new TreeMap<>();
        // Only fixed holidays move off weekends; Easter days never do. Moved-day decisions are not
        // consulted. The keys come in date order, so earlier holidays claim the earlier free days.
        for (LocalDate holiday : fixedHolidays(year).keySet()) {
            if (!weekend(holiday)) {
                continue;
            }
            LocalDate day = holiday.plusDays(1);
            // If 24, 25 and 26 December fall Saturday to Monday, the 24th takes Tuesday the 27th.
            // The 25th skips the 26th (a holiday) and the 27th (already taken) and takes Wednesday
            // the 28th.
            while (weekend(day) || holidays.containsKey(day) || result.containsKey(day)) {
                day = day.plusDays(1);
            }
            result.put(day, holiday);
        }
        return result;
    }

    private static boolean weekend(LocalDate day) {
        return day.getDayOfWeek() == DayOfWeek.SATURDAY
                || day.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    private Map<LocalDate, String> holidaysOf(int year) {
        return holidays.computeIfAbsent(year, BulgarianCalendar::officialHolidays);
    }

    private Map<LocalDate, LocalDate> transfersOf(int year) {
        return transfers.computeIfAbsent(year, BulgarianCalendar::transfers);
    }

    /** Holiday name of the date itself, or {@code null} when it is not an official rest day. */
    public String holidayName(LocalDate day) {
        // day must not be null. Transfer targets and moved rest days give null here.
        return holidaysOf(day.getYear()).get(day);
    }

    /**
     * The name of any rest day: an official holiday, a rest day transferred
     * from a weekend holiday, or a rest day by moved-day decision;
     * {@code null} otherwise.
     */
    public String restDayName(LocalDate day) {
        if (day == null) {
            return null;
        }
        String name = holidayName(day);
        if (name != null) {
            return name;
        }
        // The transfer source is always a fixed holiday, so its name is never null.
        LocalDate from = transfersOf(day.getYear()).get(day);
        if (from != null) {
            return "почивен ден вместо " + holidayName(from);
        }
        // A decision that makes the day a working day adds no name.
        MovedDay decision = moved.get(day);
        if (decision != null && decision.rest()) {
            return decision.note() != null && !decision.note().isBlank()
                    ? decision.note().trim()
                    : "почивен ден по решение на МС";
        }
        return null;
    }

    /**
     * A holiday is an official date, a transfer target or a moved rest day. Plain weekends are not
     * holidays.
     */
    public boolean isHoliday(LocalDate day) {
        if (holidaysOf(day.getYear()).containsKey(day)
                || transfersOf(day.getYear()).containsKey(day)) {
            return true;
        }
        MovedDay decision = moved.get(day);
        return decision != null && decision.rest();
    }

    /**
     * A day without regular work: a holiday, or a Saturday/Sunday not moved
     * to a working day.
     */
    public boolean isNonWorking(LocalDate day) {
        // Holidays come first, so a working-day decision on an official or transferred holiday
        // leaves it non-working.
        if (isHoliday(day)) {
            return true;
        }
        // A working-day decision turns a Saturday or Sunday into a working day.
        MovedDay decision = moved.get(day);
        if (decision != null && !decision.rest()) {
            return false;
        }
        return weekend(day);
    }

    /** A working day followed by a holiday through up to twelve consecutive non-working days. */
    public boolean isPreHoliday(LocalDate day) {
        // Only a working day can be a pre-holiday.
        if (isNonWorking(day)) {
            return false;
        }
        LocalDate next = day.plusDays(1);
        // The scan stops at the first working day. A Friday before a plain weekend and a Monday
        // holiday is a pre-holiday; a Friday before a plain weekend and a working Monday is not.
        for (int i = 0; i < MAX_STRETCH && isNonWorking(next); i++, next = next.plusDays(1)) {
            if (isHoliday(next)) {
                return true;
            }
        }
        return false;
    }

    public Kind kind(LocalDate day) {
        if (isHoliday(day)) {
            return Kind.HOLIDAY;
        }
        return isPreHoliday(day) ? Kind.PRE_HOLIDAY : Kind.NORMAL;
    }

    /**
     * Like {@link #kind(LocalDate)}, but a day that is not {@code open} is
     * NORMAL, and the pre-holiday search follows
     * {@link #holidayAfter(LocalDate, Predicate)}.
     */
    public Kind kind(LocalDate day, Predicate<LocalDate> open) {
        if (isHoliday(day)) {
            return Kind.HOLIDAY;
        }
        // The holiday test runs before the open test, so a closed holiday is still HOLIDAY.
        if (!open.test(day)) {
            return Kind.NORMAL;
        }
        return holidayAfter(day, open) != null ? Kind.PRE_HOLIDAY : Kind.NORMAL;
    }

    /** Upper bound of the shut-day counter in {@link #holidayAfter(LocalDate, Predicate)}. */
    static final int MAX_SHUT_DAYS = 3;

    /**
     * The nearest following holiday reached from {@code day} over days that
     * are not {@code open}; an open day stops the search, and at most four
     * following days are looked at.
     */
    public LocalDate holidayAfter(LocalDate day,
                                  Predicate<LocalDate> open) {
        LocalDate next = day.plusDays(1);
        // shut runs 0 to 3, so four days are looked at. An open Thursday reaches a Monday holiday
        // over a closed Friday, Saturday and Sunday. A holiday is matched even if it is open.
        for (int shut = 0; shut <= MAX_SHUT_DAYS; shut++, next = next.plusDays(1)) {
            if (isHoliday(next)) {
                return next;
            }
            if (open.test(next)) {
                return null;
            }
        }
        return null;
    }

    /**
     * The holiday key of a rest day: the official holiday itself, the
     * holiday a transferred rest day stands for, the nearest official
     * holiday within four days of a moved rest day, or {@link #MOVED}.
     * {@code null} when the day is not a rest day at all.
     */
    public HolidayKey holidayKey(LocalDate day) {
        // Weekends and working-day decisions give null.
        if (day == null || !isHoliday(day)) {
            return null;
        }
        HolidayKey official = officialKey(day);
        if (official != null) {
            return official;
        }
        LocalDate from = transfersOf(day.getYear()).get(day);
        if (from != null) {
            return officialKey(from);              // the holiday this day rests instead of
        }
        // At equal distance the later day is tried before the earlier. Only official dates count
        // here, not transfer targets.
        for (int k = 1; k <= MOVED_NEAR_DAYS; k++) {
            for (LocalDate near : new LocalDate[]{day.plusDays(k), day.minusDays(k)}) {
                HolidayKey key = officialKey(near);
                if (key != null) {
                    return key;
                }
            }
        }
        return new HolidayKey(MOVED, day.getYear(), HOLIDAY_NAMES.get(MOVED));
    }

    /** Days searched on each side of a moved rest day for an official holiday. */
    private static final int MOVED_NEAR_DAYS = 4;

    private HolidayKey officialKey(LocalDate day) {
        if (holidayName(day) == null) {
            return null;
        }
        int year = day.getYear();
        String key;
        // Checked before the date table, so Easter Monday on 6 May is keyed EASTER, not MAY_6.
        if (easterHolidays(year).contains(day)) {
            key = EASTER;
        } else {
            // Month times 100 plus day; 24 May gives 524.
            key = switch (day.getMonthValue() * 100 + day.getDayOfMonth()) {
                case 101 -> NEW_YEAR;
                case 303 -> "MARCH_3";
                case 501 -> "MAY_1";
                case 506 -> "MAY_6";
                case 524 -> "MAY_24";
                case 906 -> "SEP_6";
                case 922 -> "SEP_22";
                case 1224, 1225, 1226 -> CHRISTMAS;
                default -> MOVED;
            };
        }
        return new HolidayKey(key, year, HOLIDAY_NAMES.getOrDefault(key, key));
    }

    /** Label of a pre-holiday day, naming the rest day that follows it. */
    public String preHolidayLabel(LocalDate after) {
        // A null day gives the bare label. A transfer target is named after its holiday. A moved
        // rest day is named "почивни дни".
        String name = after == null ? null : holidayName(after);
        if (name == null && after != null) {
            LocalDate from = transfersOf(after.getYear()).get(after);
            name = from != null ? holidayName(from) : "почивни дни";
        }
        return "Предпразничен ден" + (name == null ? "" : " (преди " + name + ")");
    }

    /**
     * The holiday that a pre-holiday precedes, following only consecutive
     * non-working days, at most twelve of them.
     */
    public LocalDate holidayAfter(LocalDate day) {
        // Same scan as isPreHoliday, but it returns the holiday's date and does not test day
        // itself.
        LocalDate next = day.plusDays(1);
        for (int i = 0; i < MAX_STRETCH && isNonWorking(next); i++, next = next.plusDays(1)) {
            if (isHoliday(next)) {
                return next;
            }
        }
        return null;
    }

    public DayInfo info(LocalDate day) {
        String holiday = holidayName(day);
        boolean easter = easterHolidays(day.getYear()).contains(day);
        LocalDate transferFrom = transfersOf(day.getYear()).get(day);
        MovedDay decision = moved.get(day);
        boolean nonWorking = isNonWorking(day);
        // The isNonWorking check keeps pre-holiday false for non-working days.
        boolean preHoliday = !nonWorking && isPreHoliday(day);
        return new DayInfo(day, holiday, easter, transferFrom, decision,
                nonWorking, preHoliday,
                label(day, holiday, transferFrom, decision, preHoliday));
    }

    private String label(LocalDate day, String holiday, LocalDate transferFrom,
                         MovedDay decision, boolean preHoliday) {
        List<String> parts = new ArrayList<>();
        if (holiday != null) {
            parts.add(holiday);
        }
        if (transferFrom != null) {
            // DAY prints the day without a leading zero and the month with two digits.
            parts.add("Почивен ден вместо " + DAY.format(transferFrom)
                    + " (" + holidayName(transferFrom) + ", КТ чл. 154, ал. 2)");
        }
        if (decision != null) {
            String what = decision.rest()
                    ? "Почивен ден" : "Работен ден (отработване)";
            String note = decision.note() == null || decision.note().isBlank()
                    ? "" : " - " + decision.note();
            parts.add(what + note);
        }
        if (preHoliday) {
            parts.add(preHolidayLabel(holidayAfter(day)));
        }
        // Parts are joined with "; ". A day with nothing special gets an empty label.
        return String.join("; ", parts);
    }

    public List<DayInfo> specialDays(int year) {
        // A set, because one date can be a holiday, a transfer target and a decided day at once.
        Set<LocalDate> days = new HashSet<>();
        days.addAll(holidaysOf(year).keySet());
        days.addAll(transfersOf(year).keySet());
        // Decisions dated in other years are left out. Working-day decisions are included.
        for (LocalDate day : moved.keySet()) {
            if (day.getYear() == year) {
                days.add(day);
            }
        }
        // Pre-holidays are found by testing every day of the year.
        for (LocalDate day = LocalDate.of(year, 1, 1); day.getYear() == year; day = day.plusDays(1)) {
            if (isPreHoliday(day)) {
                days.add(day);
            }
        }

        List<LocalDate> sorted = new ArrayList<>(days);
        // Null sorts by the dates' natural order.
        sorted.sort(null);
        List<DayInfo> result = new ArrayList<>();
        for (LocalDate day : sorted) {
            result.add(info(day));
        }
        return result;
    }

    public record DayInfo(
            LocalDate day,
            String holiday,
            boolean easter,
            LocalDate transferFrom,
            MovedDay moved,
            boolean nonWorking,
            boolean preHoliday,
            String label) {
        /**
         * Mirrors isHoliday from the stored fields, so HOLIDAY outranks a set pre-holiday flag.
         */
        public Kind kind() {
            if (holiday != null || transferFrom != null
                    || (moved != null && moved.rest())) {
                return Kind.HOLIDAY;
            }
            return preHoliday ? Kind.PRE_HOLIDAY : Kind.NORMAL;
        }
    }
}
