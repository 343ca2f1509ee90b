/*
 * Computes a person's paid-leave balance from yearly entitlement rows and leave records, with no
 * storage or clock access. The of method builds one pool per year, plus an optional carried-in
 * pool, then assigns each paid, non-cancelled leave in start order to the oldest pools still alive
 * on its first day. It records how many days each leave took from each origin year. The resulting
 * Balance feeds year, transferable and usedAfter, which rebuild per-year figures from those
 * recorded uses rather than from the pools' final used counts.
 */
package bg.market.purchase.staff;

import bg.market.purchase.domain.StaffLeave;
import bg.market.purchase.domain.StaffLeaveYear;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Броячът на платения отпуск — чиста функция, без база и без часовник.
 */
public final class LeaveBalances {

    /**
     * Колко години остава влог преди да изгори.
     */
    public static final int EXPIRY_YEARS = 2;

    /**
     * The remaining count is clamped at zero.
     */
    public record Pool(int year, boolean carried, int days, int used, LocalDate expires) {
        public int remaining() {
            return Math.max(0, days - used);
        }
    }

    /**
     * The days field is the leave's counted total, byYear maps each origin year to the days drawn
     * from it in pool order, and over is what no live pool could cover.
     */
    public record Use(UUID leaveId, LocalDate from, int days, Map<Integer, Integer> byYear, int over) {
    }

    public record Balance(List<Pool> pools, List<Use> uses, int available, int expired, int over) {
        /** Оставащите дни във влоговете, които изгарят от днес до дадения ден включително. */
        public int expiringBy(LocalDate today, LocalDate day) {
            // Both bounds are inclusive, and pools that expired before today are skipped. With
            // today 2025-06-01 and day 2025-12-31, only pools expiring during the rest of 2025 are
            // summed.
            return pools.stream()
                    .filter(p -> !p.expires().isBefore(today) && !p.expires().isAfter(day))
                    .mapToInt(Pool::remaining).sum();
        }
    }

    private LeaveBalances() {
    }

    public static Balance of(int defaultDays, List<StaffLeaveYear> years, List<StaffLeave> leaves, LocalDate today) {
        return of(defaultDays, years, leaves, today, today.getYear());
    }

    /** Балансът с влогове поне до {@code throughYear} включително. */
    public static Balance of(int defaultDays, List<StaffLeaveYear> years, List<StaffLeave> leaves,
                             LocalDate today, int throughYear) {
        // Start-day order, with creation time breaking ties and leaves without one placed last,
        // decides which leave claims the older pools first.
        List<StaffLeave> paid = leaves.stream()
                .filter(leave -> "PAID".equals(leave.getKind()) && !leave.isCancelled())
                .sorted(Comparator.comparing(StaffLeave::getFromDay)
                        .thenComparing(StaffLeave::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();

        Map<Integer, StaffLeaveYear> byYear = new LinkedHashMap<>();
        years.forEach(year -> byYear.put(year.getYear(), year));

        // Pool years span today's year, every configured year and every paid leave's start year,
        // and are widened up to throughYear, so each leave has a pool for its own year.
        int first = today.getYear();
        for (StaffLeaveYear y : years) {
            first = Math.min(first, y.getYear());
        }
        for (StaffLeave l : paid) {
            first = Math.min(first, l.getFromDay().getYear());
        }
        int last = Math.max(today.getYear(), throughYear);
        for (StaffLeave l : paid) {
            last = Math.max(last, l.getFromDay().getYear());
        }

        List<int[]> pools = new ArrayList<>();
        // Carried-in days are read only from the earliest year's row. They become a pool labelled
        // the previous year, placed first so it is used before any yearly pool, and it expires one
        // year before the first year's pool.
        StaffLeaveYear opening = byYear.get(first);
        if (opening != null && opening.getCarriedInDays() > 0) {
            pools.add(new int[]{first - 1, 1, opening.getCarriedInDays(), 0});
        }
        for (int y = first; y <= last; y++) {
            StaffLeaveYear row = byYear.get(y);
            // Each pool is {year, carried flag, days, used}, and years without a row get
            // defaultDays.
            pools.add(new int[]{y, 0, row == null ? defaultDays : row.getEntitledDays(), 0});
        }

        // Всеки отпуск се покрива първо от най-старите влогове, които още са живи към началото му.
        List<Use> uses = new ArrayList<>();
        int over = 0;
        for (StaffLeave leave : paid) {
            LocalDate start = leave.getFromDay();
            // Negative counted days become zero need.
            int need = Math.max(0, leave.getCountedDays());
            Map<Integer, Integer> taken = new LinkedHashMap<>();
            for (int[] pool : pools) {
                if (need == 0) {
                    break;
                }
                // A pool is usable only if its year is not after the leave's start year and it has
                // not expired by the leave's start. A 2023 pool expires 2025-12-31, so a leave
                // starting 2026-01-05 skips it even if days remain.
                if (pool[0] > start.getYear() || start.isAfter(expires(pool[0]))) {
                    continue;
                }
                // The take > 0 check keeps exhausted pools, or pools with negative days, from
                // changing need.
                int take = Math.min(need, pool[2] - pool[3]);
                if (take > 0) {
                    pool[3] += take;
                    need -= take;
                    taken.merge(pool[0], take, Integer::sum);
                }
            }
            over += need;
            uses.add(new Use(leave.getId(), start, leave.getCountedDays(), taken, need));
        }

        List<Pool> result = new ArrayList<>();
        int available = 0;
        int expired = 0;
        for (int[] p : pools) {
            Pool pool = new Pool(p[0], p[1] == 1, p[2], p[3], expires(p[0]));
            result.add(pool);
            // Expired remainders count as expired, and live remainders from this or earlier years
            // count as available. Pools of future years count in neither.
            if (pool.expires().isBefore(today)) {
                expired += pool.remaining();
            } else if (pool.year() <= today.getYear()) {
                available += pool.remaining();
            }
        }
        return new Balance(result, uses, available, expired, over);
    }

    /** До края на втората следваща година. */
    public static LocalDate expires(int year) {
        return LocalDate.of(year + EXPIRY_YEARS, 12, 31);
    }

    public record YearView(int year, int entitled, int fromEarlier, int taken, int planned,
                           int remaining, int over, int expiringAtYearEnd) {}

    /**
     * Една година отвътре: какво е отпуснато (за тая година и за по-стари, все още живи),
     * какво е взето, какво е планирано, колко изгаря.
     */
    public static YearView year(Balance b, int year, LocalDate today) {
        // A pool counts as from earlier while it is still alive on the year's first day.
        LocalDate start = LocalDate.of(year, 1, 1);
        int entitled = 0;
        int fromEarlier = 0;
        for (Pool p : b.pools()) {
            if (p.year() == year && !p.carried()) {
                entitled = p.days();
            } else if (p.year() < year && !p.expires().isBefore(start)) {
                // Only uses that started before this year are subtracted, so this is the pool's
                // remainder at the start of the year, whatever later leaves took.
                fromEarlier += Math.max(0, p.days() - takenBefore(b, p.year(), year));
            }
        }
        int taken = 0;
        int planned = 0;
        int over = 0;
        for (Use u : b.uses()) {
            if (u.from().getYear() != year) {
                continue;
            }
            // A leave starting after today is planned and any other is taken. It is counted in
            // full under its start year even if it runs into the next year.
            if (u.from().isAfter(today)) {
                planned += u.days();
            } else {
                taken += u.days();
            }
            over += u.over();
        }
        // This uses the final remainders after all allocation, including leaves from later years.
        int expiring = b.pools().stream()
                .filter(pool -> pool.expires().getYear() == year)
                .mapToInt(Pool::remaining).sum();
        return new YearView(year, entitled, fromEarlier, taken, planned,
                Math.max(0, entitled + fromEarlier - taken - planned), over, expiring);
    }

    /** Каквото е отпуснато и все още живо, а остава неизползвано — и то по години на произход. */
    public record Part(int originYear, int days, LocalDate expires) {}

    public static List<Part> transferable(Balance b, int year) {
        // A pool carries into next year if its year is not later than year and it is still alive
        // on the next January 1. Its left days subtract only uses started in or before year. With
        // year 2024, a 20-day 2023 pool with 8 days taken in 2024 gives a part of 12 expiring
        // 2025-12-31.
        LocalDate next = LocalDate.of(year + 1, 1, 1);
        List<Part> parts = new ArrayList<>();
        for (Pool p : b.pools()) {
            if (p.year() <= year && !p.expires().isBefore(next)) {
                int left = p.days() - takenBefore(b, p.year(), year + 1);
                if (left > 0) {
                    parts.add(new Part(p.year(), left, p.expires()));
                }
            }
        }
        return parts;
    }

    /** Дните, взети в години след {@code year} от влоговете на дадените години на произход. */
    public static int usedAfter(Balance b, int year, Collection<Integer> originYears) {
        int used = 0;
        for (Use u : b.uses()) {
            // Only uses starting in a later year count, and each origin year in the collection
            // adds its own byYear entry.
            if (u.from().getYear() > year) {
                for (int origin : originYears) {
                    used += u.byYear().getOrDefault(origin, 0);
                }
            }
        }
        return used;
    }

    /**
     * Sums the days taken from the poolYear pool by uses whose start year is before year.
     */
    private static int takenBefore(Balance b, int poolYear, int year) {
        int taken = 0;
        for (Use u : b.uses()) {
            if (u.from().getYear() < year) {
                taken += u.byYear().getOrDefault(poolYear, 0);
            }
        }
        return taken;
    }
}
