package bg.market.purchase.staff;

import bg.market.purchase.domain.StaffRegime;
import bg.market.purchase.domain.StaffShift;
import bg.market.purchase.ordering.BulgarianCalendar;
import bg.market.replication.KeptValues;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;

/**
 * Какъв е денят за служителя - според записаната смяна или според графика му.
 * <p>
 * Записаната смяна печели пред графика.
 */
public final class ScheduleDays {

    /**
     * Един ден от графика. {@code written} - денят идва от записана смяна;
     * {@code planned} - за служителя има график или записана смяна.
     */
    public record Day(LocalDate day, boolean work, LocalTime starts, LocalTime ends,
                      boolean written, boolean planned) {

        /** Минутите на смяната - нощна смяна продължава след полунощ. */
        public long minutes() {
            if (!work || starts == null || ends == null) return 0L;
            long m = ChronoUnit.MINUTES.between(starts, ends);
            // A non-positive span is read as crossing midnight: 22:00 to 06:00 gives -960 + 1440 =
            // 480. Equal start and end count as a full 1440-minute shift.
            return m <= 0 ? m + 24 * 60L : m;
        }
    }

    private ScheduleDays() {
    }

    /**
     * Денят за {@code day}: записаната смяна, ако има такава, иначе графикът.
     */
    public static Day of(StaffRegime regime, StaffShift written, LocalDate day, BulgarianCalendar holidays) {
        if (written != null) {
            // Any written kind other than "WORK" is a day off, and its times are dropped; a
            // written day is always planned.
            boolean work = "WORK".equals(written.getKind());
            return new Day(day, work, work ? written.getStarts() : null, work ? written.getEnds() : null, true, true);
        }
        return planned(regime, day, holidays);
    }

    /**
     * Денят само по графика. Без режим денят е неработен и непланиран.
     */
    public static Day planned(StaffRegime regime, LocalDate day, BulgarianCalendar holidays) {
        if (regime == null) return new Day(day, false, null, null, false, false);
        boolean work = works(regime, day, holidays);
        return new Day(day, work, work ? regime.getShiftStart() : null, work ? regime.getShiftEnd() : null, false, true);
    }

    /** Работи ли служителят на {@code day} по графика. */
    static boolean works(StaffRegime regime, LocalDate day, BulgarianCalendar holidays) {
        if ("CYCLE".equals(regime.getKind())) {
            // Цикъл от началната дата: първо работните дни, после почивните.
            int on = regime.getWorkDays() == null ? 0 : regime.getWorkDays();
            int off = regime.getRestDays() == null ? 0 : regime.getRestDays();
            // Without work days or a start date, the cycle never gives a working day.
            if (on <= 0 || regime.getCycleStart() == null) return false;
            // floorMod keeps days before the cycle start inside the cycle. With 2 on and 2 off,
            // the day before the start gives floorMod(-1, 4) = 3, a rest day. Negative rest days
            // count as 0.
            long offset = Math.floorMod(ChronoUnit.DAYS.between(regime.getCycleStart(), day), (long) on + Math.max(off, 0));
            return offset < on;
        }
        if ("WEEKDAYS".equals(regime.getKind())) {
            if (!weekdays(regime.getWeekdays()).contains(day.getDayOfWeek())) return false;
            // Holidays count only when the regime turns them off and a calendar is given.
            return !regime.isHolidaysOff() || holidays == null || !holidays.isHoliday(day);
        }
        // Any other regime kind never gives a working day.
        return false;
    }

    /** ISO-числата 1..7 от списък към {@link DayOfWeek} - Пн=1 до Нд=7. */
    static Set<DayOfWeek> weekdays(String text) {
        Set<DayOfWeek> days = new HashSet<>();
        if (text == null) return days;
        for (String part : KeptValues.split(text)) {
            try {
                // Values outside 1..7 are skipped and repeats collapse. A null or empty list gives
                // no weekdays, so the employee never works.
                int n = Integer.parseInt(part.trim());
                if (n >= 1 && n <= 7) days.add(DayOfWeek.of(n));
            } catch (NumberFormatException ignored) {
                // Нечисловите стойности се пропускат.
            }
        }
        return days;
    }
}
