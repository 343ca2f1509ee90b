package bg.market.purchase.ordering;

import bg.market.purchase.client.SalesServiceClient;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Обявеният в приложението работен график, пазен за кратко по обект.
 */
@Component
public class ShopWeek {

    private static final Logger log = LoggerFactory.getLogger(ShopWeek.class);

    /** Колко дълго един получен график служи. */
    static final Duration TTL = Duration.ofMinutes(10);

    /** Колко дълго след неуспешен опит се чака преди следващия. */
    static final Duration RETRY = Duration.ofMinutes(1);

    private final SalesServiceClient sales;

    private Clock clock = Clock.systemDefaultZone();

    /** Последният получен график и кога е получен. */
    private record Kept(DeclaredWeek week, Instant at) {}

    /**
     * Optional keys are used because ConcurrentHashMap rejects null keys; a null location is kept
     * under Optional.empty().
     */
    private final Map<Optional<UUID>, Kept> kept = new ConcurrentHashMap<>();
    private final Map<Optional<UUID>, Instant> failedAt = new ConcurrentHashMap<>();

    /** Дали вече е предупредено - предупреждава се веднъж до следващ успех. */
    private volatile boolean warned;

    public ShopWeek(SalesServiceClient sales) {
        this.sales = sales;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Текущият обявен работен график.
     *
     * @return полученият график, последният известен при неуспех, или {@code null}
     */
    public DeclaredWeek current(UUID location) {
        Optional<UUID> where = Optional.ofNullable(location);
        Instant now = Instant.now(clock);

        Kept known = kept.get(where);
        DeclaredWeek last = known == null ? null : known.week();
        if (known != null && known.at().plus(TTL).isAfter(now)) {
            return last;
        }

        Instant failed = failedAt.get(where);
        // Within RETRY of a failure the service is not called, and the last week is returned even
        // if its TTL has passed.
        if (failed != null && failed.plus(RETRY).isAfter(now)) {
            return last;
        }

        try {
            DeclaredWeek week = DeclaredWeek.of(sales.workingWeek(location));
            if (week != null) {
                kept.put(where, new Kept(week, now));
                failedAt.remove(where);
                warned = false;
                return week;
            }
        } catch (RuntimeException e) {
            // The flag is shared by all locations: one warning in total until any location
            // succeeds.
            if (!warned) { warned = true;
                log.warn("Заявки: работното време не се прочете ({}) - почивните дни се смятат по продажбите.",
                        e.getMessage());
            }
        }
        // A null result from DeclaredWeek.of counts as a failure too, but nothing is logged for
        // it.
        failedAt.put(where, now);
        return last;
    }
}
