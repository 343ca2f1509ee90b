package bg.market.purchase.ordering;

import java.time.LocalDate;
import java.util.List;

/**
 * Source of weather data: place lookup, recent days with the forecast ({@link #forecast}),
 * and measured history ({@link #archive}).
 */
public interface WeatherProvider {

    /** The place found for the search text. */
    Place geocode(String query);

    /** Recent past days and forecast days for the coordinates. */
    List<Weather.Day> forecast(double latitude, double longitude, int pastDays, int days);

    /** Measured days for the coordinates in a date range. */
    List<Weather.Day> archive(double latitude, double longitude, LocalDate from, LocalDate to);

    /** A found place with its coordinates. */
    record Place(String name, String region, String country, double latitude, double longitude) {}

    /** The weather service cannot be used. */
    class Unavailable extends RuntimeException {
        /**
         * Unchecked, so provider methods can throw it without declaring it.
         */
        public Unavailable(String message) {
            super(message);
        }
    }
}
