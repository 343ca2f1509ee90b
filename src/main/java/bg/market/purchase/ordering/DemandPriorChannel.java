/*
 * Declares a channel that sends outgoing demand profiles with contribute and fetches incoming ones
 * of a kind with category, each over a time window. It also has a configured check, a forget call
 * taking a maximum age, and an Unavailable exception whose two flags tell an outdated channel from
 * a timed-out one.
 */
package bg.market.purchase.ordering;

import java.time.Duration;
import java.util.List;

/**
 * Канал, през който се изпращат и получават профили на търсенето.
 */
public interface DemandPriorChannel {

    /** Дали каналът е настроен. */
    boolean configured();

    /**
     * holiday, preHoliday and ratePer1000 are boxed Doubles, so they may be null, unlike
     * installations.
     */
    record Incoming(String kind, String key, boolean weighted, List<Double> weekday,
                    Double holiday, Double preHoliday, Double ratePer1000, int installations) {}

    int contribute(List<DemandProfiles.Outgoing> outgoing, Duration window);

    List<Incoming> category(String kind, Duration window);

    boolean forget(Duration maxAge);

    /** Каналът не е достъпен; outdated и timedOut уточняват причината. */
    class Unavailable extends RuntimeException {
        private final boolean outdated;
        private final boolean timedOut;

        public Unavailable(String message, boolean outdated) {
            // The two-argument form leaves timedOut false.
            this(message, outdated, false);
        }

        public Unavailable(String message, boolean outdated, boolean timedOut) {
            super(message);
            this.outdated = outdated;
            this.timedOut = timedOut;
        }

        public boolean outdated() {
            return outdated;
        }

        public boolean timedOut() {
            return timedOut;
        }
    }
}
