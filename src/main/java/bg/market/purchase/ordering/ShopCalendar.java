package bg.market.purchase.ordering;

import bg.market.purchase.client.SalesServiceClient;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Кои дни касата е отворена - по продажбите по дни, с кратък кеш.
 */
@Component
public class ShopCalendar {

    private static final Logger log = LoggerFactory.getLogger(ShopCalendar.class);

    /** Колко дълго един известен отговор се пази в кеша. */
    static final Duration TTL = Duration.ofMinutes(10);

    private final SalesServiceClient sales;

    /** Отворените дни и кога касата е чукнала за първи път, в диапазон. */
    public record ShopDays(Set<LocalDate> open, LocalDate firstSale, boolean known,
                           long bills, int billDays) {

        /**
         * known is false, so days() never caches this, and closedWeekdays treats every weekday as
         * open.
         */
        static final ShopDays UNKNOWN = new ShopDays(Set.of(), null, false);

        public ShopDays(Set<LocalDate> open, LocalDate firstSale, boolean known) {
            this(open, firstSale, known, 0L, 0);
        }

        /** Средно касови бележки на ден - само от дните с бележки. */
        public double billsPerDay() {
            // Averages over days that had bills only. For example, 300 bills over 12 such days
            // gives 25.0; no bill days gives 0.0 rather than a division by zero.
            return billDays <= 0 ? 0.0 : (double) bills / billDays;
        }

        /** Отворените дни заедно с допълнително подадените. */
        public Set<LocalDate> openWith(Collection<LocalDate> more) {
            // Copies into a new set, because open may be immutable (Set.of() in UNKNOWN) and must
            // not change.
            Set<LocalDate> all = new HashSet<>(open);
            if (more != null) {
                all.addAll(more);
            }
            return all;
        }
    }

    private record Key(UUID location, LocalDate from, LocalDate to) {}

    /** @param at кога е получен - по него се знае дали още служи. */
    private record Cached(ShopDays days, Instant at) {}

    private final Map<Key, Cached> cache = new ConcurrentHashMap<>();

    private Clock clock = Clock.systemDefaultZone();

    private ShopWeek shopWeek;

    public ShopCalendar(SalesServiceClient sales) {
        this.sales = sales;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Незадължителен - без него затворените дни се смятат само от продажбите. */
    @Autowired(required = false)
    public void setShopWeek(ShopWeek shopWeek) {
        this.shopWeek = shopWeek;
    }

    /**
     * Работният график, обявен в самото приложение.
     *
     * @return обявеното, или {@code null}, когато няма попълнен график
     */
    public DeclaredWeek declared(UUID location) {
        DeclaredWeek week = shopWeek == null ? null : shopWeek.current(location);
        return week == null || !week.filled() ? null : week;
    }

    /**
     * @param historyDays колко дни назад да се гледат продажбите (ограничено между
     *                    {@link #HISTORY_FLOOR_DAYS} и {@link #HISTORICAL_CAP_DAYS})
     * @return кои дни от седмицата касата почива
     */
    public boolean[] closedWeekdays(UUID location, int historyDays) {
        // Обявеният график има предимство пред сметнатото от продажбите.
        DeclaredWeek declared = declared(location);
        if (declared != null) {
            return declared.closed();
        }

        LocalDate today = LocalDate.now(clock);
        // Clamps the lookback to 14..365 days. For example, 5 looks back 14 days and 1000 looks
        // back 365.
        LocalDate from = today.minusDays(Math.max(HISTORY_FLOOR_DAYS, Math.min(HISTORICAL_CAP_DAYS, historyDays)));
        // вчера е последният пълен ден; днешният още не е приключил
        LocalDate to = today.minusDays(1);

        ShopDays days = days(location, from, to);
        if (!days.known()) {
            // Unreadable sales give all seven false: no weekday is treated as closed.
            return new boolean[7];
        }
        return DemandModel.closedWeekdays(from, to, days.open(), days.firstSale());
    }

    /** Най-малко дни история, от които се смятат почивните дни. */
    private static final int HISTORY_FLOOR_DAYS = 14;

    /** Най-много дни история, от които се смятат почивните дни. */
    private static final int HISTORICAL_CAP_DAYS = 365;

    /**
     * Отворените дни в [{@code from}, {@code to}]; известните отговори се пазят за {@link #TTL}.
     */
    public ShopDays days(UUID location, LocalDate from, LocalDate to) {
        Key key = new Key(location, from, to);

        Instant now = Instant.now(clock);
        Cached cached = cache.get(key);
        // An entry serves only while strictly less than TTL has passed since it was fetched.
        if (cached != null && cached.at().plus(TTL).isAfter(now)) {
            return cached.days();
        }

        ShopDays days = fetch(location, from, to);

        // Кешът не расте неограничено.
        if (cache.size() > 64) {
            cache.clear();
        }
        // Only known answers are stored, so a failed fetch is tried again on the next call.
        if (days.known()) {
            cache.put(key, new Cached(days, now));
        }
        return days;
    }

    private ShopDays fetch(UUID location, LocalDate from, LocalDate to) {
        SalesServiceClient.DailyBillsView view;
        try {
            view = sales.dailyBills(from.toString(), to.toString(), location);
        } catch (RuntimeException e) {
            // Недостъпен сървър не спира заявките - просто без затворени дни.
            log.warn("Заявки: продажбите по дни не се прочетоха ({}) - затворени дни не се отчитат.", e.getMessage());
            return ShopDays.UNKNOWN;
        }
        if (view == null) {
            return ShopDays.UNKNOWN;
        }

        Set<LocalDate> open = new HashSet<>();
        long bills = 0L;
        int billDays = 0;
        // A null day list counts as no days, and the result is still known.
        for (SalesServiceClient.DayBillsView day : view.days() == null ? List.<SalesServiceClient.DayBillsView>of() : view.days()) {
            if (day != null && day.day() != null && (day.bills() > 0 || day.shiftsOpened() > 0)) {
                // Отворен е ден с бележки или с отворена смяна.
                open.add(day.day());
            }
            if (day != null && day.bills() > 0) {
                // Бележките се броят само от дните, в които е имало такива.
                bills += day.bills();
                billDays++;
            }
        }
        // The result is known even with no open days, and then it has an empty open set.
        return new ShopDays(open, view.firstSaleDay(), true, bills, billDays);
    }
}
