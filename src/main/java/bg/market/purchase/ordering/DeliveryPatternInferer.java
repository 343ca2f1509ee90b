/*
 * Infers a delivery rhythm from past delivery dates. Dates outside the window that ends at asOf
 * are dropped, and duplicates collapse in a sorted set. A run whose gaps are mostly about two
 * weeks is reported as fortnightly on the weekday of the last delivery. Otherwise weekdays are
 * kept by how many distinct weeks they appeared in. Every result past the empty case still carries
 * the evidence: week count, per-weekday counts, last delivery and median gap.
 */
package bg.market.purchase.ordering;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Infers delivery weekdays from the days deliveries arrived. */
public final class DeliveryPatternInferer {

    public static final int WINDOW_WEEKS = 12;

    /** A weekday counts as delivery day when it showed up in this share of observed weeks. */
    static final double DAY_SHARE = 0.4;

    /** But never on too little evidence. */
    static final int DAY_MIN_WEEKS = 3;

    /** This share of observed gaps must be a fortnight for the pattern to be fortnightly. */
    static final double FORTNIGHT_SHARE = 0.7;

    private DeliveryPatternInferer() {}

    /**
     * weeksPerWeekday is indexed from Monday at 0. phase is set only for the fortnightly result,
     * where it equals lastDelivery.
     */
    public record Detected(int weekdays, int cadenceDays, LocalDate phase, double confidence,
                           int weeksObserved, int deliveries, int[] weeksPerWeekday,
                           LocalDate lastDelivery, int typicalGapDays) {
        public boolean found() {
            return weekdays != 0;
        }

        public double share(DayOfWeek day) {
            // Returns 0 when no weeks were observed, avoiding a division by zero.
            return weeksObserved == 0 ? 0 : (double) weeksPerWeekday[day.getValue() - 1] / weeksObserved;
        }
    }

    /** Only delivery days within the last {@link #WINDOW_WEEKS} weeks up to {@code asOf} count. */
    public static Detected infer(Collection<LocalDate> deliveryDays, LocalDate asOf) {
        // Subtracting 83 days makes the window exactly 84 days, asOf included.
        LocalDate from = asOf.minusDays(WINDOW_WEEKS * 7L - 1);
        TreeSet<LocalDate> days = new TreeSet<>();
        for (LocalDate day : deliveryDays) {
            if (day != null && !day.isBefore(from) && !day.isAfter(asOf)) days.add(day);
        }

        int[] perWeekday = new int[7];
        if (days.isEmpty()) {
            return new Detected(0, 0, null, 0, 0, 0, perWeekday, null, 0);
        }

        List<Long> gaps = new ArrayList<>();
        LocalDate previous = null;
        for (LocalDate day : days) {
            if (previous != null) gaps.add(ChronoUnit.DAYS.between(previous, day));
            previous = day;
        }
        // Days are distinct, so every gap is at least 1. For gaps 2 and 7 the median is 4.5, which
        // truncates to 4; the result is capped at 28.
        int typicalGap = gaps.isEmpty() ? 0 : (int) Math.max(1, Math.min(28, median(gaps)));
        LocalDate last = days.last();

        // Counts weeks from the first delivery to asOf, rounded up: 10 days gives (10 + 7) / 7 =
        // 2.
        int weeks = (int) Math.max(1, Math.min(WINDOW_WEEKS,
            (ChronoUnit.DAYS.between(days.first(), asOf) + 7) / 7));
        List<Set<Long>> weeksWith = new ArrayList<>();
        for (int i = 0; i < 7; i++) weeksWith.add(new HashSet<>());
        for (LocalDate day : days) {
            // Weeks are 7-day blocks counted back from asOf, not calendar weeks, and the set
            // counts each block once per weekday.
            long week = ChronoUnit.DAYS.between(day, asOf) / 7;
            weeksWith.get(day.getDayOfWeek().getValue() - 1).add(week);
        }
        for (int i = 0; i < 7; i++) perWeekday[i] = weeksWith.get(i).size();

        if (days.size() < 3) {
            return new Detected(0, 0, null, 0, weeks, days.size(), perWeekday, last, typicalGap);
        }

        // A fortnightly run is recognisable by its two-week gaps before day repetition can see it.
        long fortnights = gaps.stream().filter(g -> g >= 13 && g <= 15).count();
        // Needs at least four deliveries: with gaps of 14, 14, 15 and 7, 3 of 4 is 0.75, which
        // passes.
        if (gaps.size() >= 3 && fortnights >= FORTNIGHT_SHARE * gaps.size()) {
            return new Detected(Weekdays.bit(last.getDayOfWeek()), 14, last,
                (double) fortnights / gaps.size(), weeks, days.size(), perWeekday, last, typicalGap);
        }

        int mask = 0;
        double shareSum = 0;
        for (DayOfWeek day : DayOfWeek.values()) {
            int n = perWeekday[day.getValue() - 1];
            double share = (double) n / weeks;
            // Over 12 weeks a day needs 5 weeks, since 4.8 rounds up. In 7 weeks or fewer the
            // three-week minimum is what binds.
            if (n >= DAY_MIN_WEEKS && share >= DAY_SHARE) {
                mask |= Weekdays.bit(day);
                shareSum += Math.min(1.0, share);
            }
        }
        if (mask == 0) {
            return new Detected(0, 0, null, 0, weeks, days.size(), perWeekday, last, typicalGap);
        }
        // Confidence is the mean share of the chosen days.
        return new Detected(mask, 0, null, shareSum / Weekdays.count(mask), weeks,
            days.size(), perWeekday, last, typicalGap);
    }

    private static double median(List<Long> values) {
        List<Long> sorted = new ArrayList<>(values);
        sorted.sort(null);
        int n = sorted.size();
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
    }
}
