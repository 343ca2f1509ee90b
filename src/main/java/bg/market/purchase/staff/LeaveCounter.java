/*
 * Counts the days a leave actually takes off work between two inclusive dates, using the person's
 * regime, shifts written for specific days, and the holiday calendar. A day is judged by
 * ScheduleDays when a plan or a written shift exists, and otherwise by the calendar alone. The mix
 * of these two cases decides which rule label is returned.
 */
package bg.market.purchase.staff;

import bg.market.purchase.domain.StaffRegime;
import bg.market.purchase.domain.StaffShift;
import bg.market.purchase.ordering.BulgarianCalendar;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Броячът на отпуска — чиста функция, без база и без часовник.
 */
public final class LeaveCounter {

    /**
     * These labels are returned in Count.rule to explain which method produced the count.
     */
    public static final String BY_SCHEDULE = "работните смени по графика";
    public static final String BY_WORKING_DAYS = "работните дни по графика, без официалните празници";
    public static final String BY_CALENDAR = "работните дни по календара";
    public static final String BY_SCHEDULE_AND_CALENDAR = "работните смени по графика, а дните без график - по календара";

    public record Count(int days, List<LocalDate> countedDays, String rule, List<LocalDate> unplannedDays) {}

    private LeaveCounter() {
    }

    /**
     * Броят се дните, в които човекът реално трябва да работи.
     */
    public static Count count(StaffRegime regime, Map<LocalDate, StaffShift> written,
                              BulgarianCalendar calendar, LocalDate from, LocalDate to) {
        if (from == null || to == null || to.isBefore(from)) {
            throw new IllegalArgumentException("Отпускът трябва да е от ден до същия или по-късен ден.");
        }
        // Only CYCLE and WEEKDAYS regimes act as a plan; any other kind, or a null regime, leaves
        // plan null.
        StaffRegime plan = regime != null && ("CYCLE".equals(regime.getKind()) || "WEEKDAYS".equals(regime.getKind()))
                ? regime : null;
        boolean normalTime = normalTime(plan);
        List<LocalDate> counted = new ArrayList<>();
        List<LocalDate> unplanned = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            StaffShift shift = written.get(d);
            boolean counts;
            // A written shift stands in for a missing plan, so only days with neither fall back to
            // the calendar.
            if (plan == null && shift == null) {
                // График няма, нито ред е написан: дните се броят такива,
                // каквито ги признава календарът.
                unplanned.add(d);
                counts = !calendar.isNonWorking(d);
            } else {
                // Under normal time, holidays are excluded even when the schedule marks the day as
                // work.
                counts = ScheduleDays.of(plan, shift, d, calendar).work()
                        && (!normalTime || !calendar.isHoliday(d));
            }
            if (counts) {
                counted.add(d);
            }
        }
        long days = ChronoUnit.DAYS.between(from, to) + 1;
        // A 5-day range with 2 unplanned days gets the mixed label. With no unplanned days, normal
        // time picks the working-days label.
        String rule = unplanned.size() == days ? BY_CALENDAR
                : !unplanned.isEmpty() ? BY_SCHEDULE_AND_CALENDAR
                : normalTime ? BY_WORKING_DAYS : BY_SCHEDULE;
        return new Count(counted.size(), counted, rule, unplanned);
    }

    /**
     * Нормално работно време: режимът е зададен, не е със сумирано отчитане и не е цикличен.
     */
    static boolean normalTime(StaffRegime regime) {
        // Summed and CYCLE regimes, and a null regime, never exclude holidays.
        return regime != null && !regime.isSummed() && !"CYCLE".equals(regime.getKind());
    }
}
