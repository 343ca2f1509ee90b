package bg.market.purchase.ordering;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Holds calendar effects per location and article, taken from yearly forecasts, so that
 * ordinary forecasts that see fewer holidays can take the yearly holidays over.
 */
@Component
public class YearlyCalendarEffects {

    private final Map<UUID, Map<UUID, ArticleForecast.CalendarEffects>> byLocation = new ConcurrentHashMap<>();

    /**
     * Stores the calendar effects of a location's forecasts, replacing the earlier ones.
     * Forecasts without a calendar are left out.
     */
    public void put(UUID location, Map<UUID, ArticleForecast> forecasts) {
        Map<UUID, ArticleForecast.CalendarEffects> effects = new HashMap<>();
        // Each call builds a fresh map and swaps it in whole, so a location never holds a mix of
        // old and new effects.
        forecasts.forEach((article, forecast) -> {
            if (forecast.details() != null && forecast.details().calendar() != null
                    && forecast.details().calendar().calendar() != null) {
                effects.put(article, forecast.details().calendar());
            }
        });
        byLocation.put(location, effects);
    }

    /** The effects by article for the location; empty if none. */
    public Map<UUID, ArticleForecast.CalendarEffects> of(UUID location) {
        return byLocation.getOrDefault(location, Map.of());
    }

    /** The locations with stored effects. */
    public Set<UUID> locations() {
        // A copy, so later puts do not change the returned set.
        return Set.copyOf(byLocation.keySet());
    }

    /** Drops the rules from all stored effects. */
    public void forgetRules() {
        // Builds new maps instead of changing the stored ones, so maps already returned by of()
        // keep their rules.
        byLocation.replaceAll((location, effects) -> {
            Map<UUID, ArticleForecast.CalendarEffects> kept = new HashMap<>();
            effects.forEach((article, effect) -> kept.put(article, effect.withRules(null)));
            return kept;
        });
    }

    /**
     * Gives each forecast the yearly holidays where the yearly effects of its article cover
     * more holiday and pre-holiday days than its own; other forecasts stay as they are.
     */
    static Map<UUID, ArticleForecast> apply(Map<UUID, ArticleForecast> forecasts,
            Map<UUID, ArticleForecast.CalendarEffects> yearly) {
        // Returns the input map itself, not a copy, when there are no yearly effects.
        if (yearly == null || yearly.isEmpty()) {
            return forecasts;
        }
        // Keeps the iteration order of the input.
        Map<UUID, ArticleForecast> result = new LinkedHashMap<>();
        forecasts.forEach((article, forecast) -> {
            ArticleForecast.CalendarEffects year = yearly.get(article);
            ArticleForecast.CalendarEffects own = forecast.details() == null ? null
                    : forecast.details().calendar();
            // Strictly more days are needed, so a tie keeps the forecast's own calendar. For
            // example, yearly 10 holiday and 3 pre-holiday days (13) beat own 8 and 2 (10). A
            // forecast without its own calendar is kept as it is.
            if (year != null && own != null
                    && year.holidayDays() + year.preHolidayDays()
                            > own.holidayDays() + own.preHolidayDays()) {
                result.put(article, forecast.withCalendar(own.withHolidaysOf(year)));
            } else {
                result.put(article, forecast);
            }
        });
        return result;
    }
}
