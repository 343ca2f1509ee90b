package bg.market.purchase.ordering;

import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.domain.WeatherForecast;
import bg.market.purchase.domain.WeatherObservation;
import bg.market.purchase.domain.WeatherPlace;
import bg.market.purchase.domain.WeatherSettings;
import bg.market.purchase.dto.ForecastDtos;
import bg.market.purchase.repository.WeatherForecastRepository;
import bg.market.purchase.repository.WeatherObservationRepository;
import bg.market.purchase.repository.WeatherPlaceRepository;
import bg.market.purchase.repository.WeatherSettingsRepository;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Fetches, stores and reads the weather for the town the order forecast uses.
 */
@Service
public class WeatherService {

    private static final Logger log = LoggerFactory.getLogger(WeatherService.class);

    /** The default time budget for one fetch round. */
    public static final Duration ROUND_BUDGET = Duration.ofSeconds(30);

    static final int PAST_DAYS = 7;
    static final int FORECAST_DAYS = 16;
    static final int HISTORY_DAYS = 1127;
    /** How far back issued forecasts are read. */
    static final int ISSUED_DAYS = 400;
    /** How many days the archive lags behind today. */
    static final int ARCHIVE_LAG_DAYS = 2;
    /** How many days are asked of the archive in one call. */
    static final int ARCHIVE_CHUNK_DAYS = 366;
    /** How long a failed fetch waits before the next attempt. */
    static final Duration RETRY = Duration.ofHours(1);
    /** How long the company's city is cached. */
    static final Duration CITY_TTL = Duration.ofHours(1);
    /** How long a read of the weather is cached. */
    static final Duration CACHE_TTL = Duration.ofMinutes(10);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final WeatherSettingsRepository settingsRepository;
    private final WeatherPlaceRepository places;
    private final WeatherObservationRepository observations;
    private final WeatherForecastRepository forecasts;
    private final WeatherProvider provider;
    private final PartnerServiceClient partners;
    private final ApplicationEventPublisher events;
    private final TransactionTemplate transaction;
    private ForecastChangeLog changeLog;
    /**
     * Every "now" and "today" in this class comes from this clock; only the budget timing does
     * not.
     */
    private Clock clock = Clock.systemDefaultZone();

    /**
     * While set and in the future, the fetch round does nothing. In memory only: a restart tries again.
     */
    private volatile Instant retryAt;
    /** The day the archive backfill last finished, per place. In memory only. */
    private final java.util.Map<String, LocalDate> archiveAsked = new java.util.concurrent.ConcurrentHashMap<>();
    /** The last day refilled with sunshine, per place. */
    private final java.util.Map<String, LocalDate> sunRefilledThrough = new java.util.concurrent.ConcurrentHashMap<>();
    /** The company's city and when it was read. */
    private volatile CachedCity city;
    /** The place query last resolved, used while no town is known. */
    private volatile String lastQuery;
    /** One shared read per place per day, rebuilt each CACHE_TTL - see {@link #weatherFor}. */
    private final java.util.Map<String, CachedWeather> cache = new java.util.concurrent.ConcurrentHashMap<>();

    record CachedCity(String name, Instant at) {}

    record CachedWeather(LocalDate today, Instant at, Weather weather) {}

    /** The line previously logged, so the same warning is said only once. */
    private volatile String lastSaid;

    /**
     * What geocoding said about each place query this session: whether it was found. Not persisted.
     */
    private final java.util.Map<String, Boolean> lookedUp = new java.util.concurrent.ConcurrentHashMap<>();

    public WeatherService(WeatherSettingsRepository settingsRepository, WeatherPlaceRepository places,
                          WeatherObservationRepository observations, WeatherForecastRepository forecasts,
                          WeatherProvider provider, PartnerServiceClient partners,
                          ApplicationEventPublisher events, PlatformTransactionManager transactionManager) {
        this.settingsRepository = settingsRepository;
        this.places = places;
        this.observations = observations;
        this.forecasts = forecasts;
        this.provider = provider;
        this.partners = partners;
        this.events = events;
        this.transaction = new TransactionTemplate(transactionManager);
    }

    /**
     * Optional. Without it, changes are not noted, but the event is still published.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    public void setChangeLog(ForecastChangeLog changeLog) { this.changeLog = changeLog; }

    void setClock(Clock clock) { this.clock = clock; }

    public WeatherSettings currentSettings() {
        return settingsRepository.findById(WeatherSettings.ID).orElseGet(WeatherSettings::defaults);
    }

    /**
     * A fingerprint of what the planner sees of the weather settings: whether it is on, and the town.
     */
    public String fingerprint() {
        // The company city is not part of the fingerprint, so a change there alone leaves it the
        // same.
        WeatherSettings settings = currentSettings();
        return "weather:" + settings.isEnabled() + "|"
                + (settings.getTown() == null ? "" : settings.getTown());
    }

    /**
     * The weather settings together with the resolved place, what is stored for it and a line describing it.
     */
    public ForecastDtos.WeatherSettings settings() {
        WeatherSettings settings = currentSettings();
        String defaultTown = companyCity();
        String town = settings.getTown() != null ? settings.getTown() : defaultTown;
        WeatherPlace place = town == null ? null
                : places.findById(WeatherPlace.idFor(WeatherPlace.queryOf(town))).orElse(null);
        // Reads through the shared cache.
        Weather weather = place == null ? null : read(place, LocalDate.now(clock));

        String text;
        if (!settings.isEnabled()) {
            text = "Изключено - заявките и минимумите се смятат без времето.";
        } else if (town == null) {
            text = "Няма град - въведи града тук или го попълни в данните на фирмата.";
        } else if (place == null) {
            text = "Градът „" + town + "“ още не е намерен - търси се на касата, която подготвя заявките, "
                    + "щом има връзка.";
        } else if (weather == null) {
            text = "Времето за " + describe(place) + " още не е взето - взема се на касата, която подготвя заявките.";
        } else {
            text = "Времето за " + describe(place) + ": "
                    + weather.observedDays() + " измерени дни ("
                    + DAY.format(weather.firstObserved()) + " - " + DAY.format(weather.lastObserved()) + ")"
                    + (weather.lastIssued() == null ? ", още без прогноза."
                    : ", последна прогноза от " + DAY.format(weather.lastIssued()) + ".");
        }

        return new ForecastDtos.WeatherSettings(settings.isEnabled(), settings.getTown(), defaultTown,
                place == null ? null : describe(place),
                place == null ? null : place.getLatitude().doubleValue(),
                place == null ? null : place.getLongitude().doubleValue(),
                weather == null ? 0 : weather.observedDays(),
                weather == null ? null : weather.firstObserved(),
                weather == null ? null : weather.lastObserved(),
                weather == null ? null : weather.lastIssued(),
                text, settings.getChangedBy(), settings.getChangedAt());
    }

    /**
     * Saves the weather settings. A town that geocoding checked and did not find is refused; one that
     * could not be checked is saved and resolved later.
     */
    public ForecastDtos.WeatherSettings updateSettings(ForecastDtos.WeatherSettingsUpdate update, String by) {
        return updateSettings(update, by, null);
    }

    /**
     * When {@code sent} is given, only the fields named in it are applied.
     */
    public ForecastDtos.WeatherSettings updateSettings(ForecastDtos.WeatherSettingsUpdate update,
                                                       String by, Set<String> sent) {
        // Fields not named in sent become null, which below means "leave unchanged". A town that
        // trims to empty means "clear it".
        if (sent != null) {
            update = new ForecastDtos.WeatherSettingsUpdate(
                    SentFields.sent(sent, "enabled") ? update.enabled() : null,
                    SentFields.sent(sent, "town") ? update.town() : null);
        }
        WeatherSettings settings = currentSettings();
        List<String> said = new ArrayList<>();

        if (update.enabled() != null && update.enabled() != settings.isEnabled()) {
            settings.setEnabled(update.enabled());
            said.add(update.enabled() ? "включено" : "изключено - заявките се смятат без времето");
        }

        if (update.town() != null) {
            // Runs of whitespace collapse to one space, so "  New   Town " becomes "New Town". An
            // empty result clears the town, and the company city is used instead.
            String typed = update.town().trim().replaceAll("\\s+", " ");
            String town = typed.isEmpty() ? null : typed;
            if (town != null && town.length() > 120) {
                throw new IllegalArgumentException("Името на града е твърде дълго.");
            }
            if (!java.util.Objects.equals(town, settings.getTown())) {
                WeatherPlace place = null;
                if (town != null) {
                    try {
                        place = resolve(town);
                    } catch (WeatherProvider.Unavailable e) {
                        // Keep the typed text; a later lookup resolves it.
                        place = null;
                    }
                    // The town is refused only when geocoding answered "not found" for this query
                    // this session. When geocoding was unavailable, or the query is empty, the
                    // text is saved and resolved later by the fetch round.
                    if (place == null && found(town) == Boolean.FALSE) {
                        throw new IllegalArgumentException(
                                "Градът „" + town + "“ не е намерен - провери името.");
                    }
                }
                settings.setTown(town);
                said.add("градът - " + (town == null
                        ? "по данните на фирмата" + (companyCity() == null ? "" : " (" + companyCity() + ")")
                        : (place == null ? town + " (ще се намери, щом има връзка)" : describe(place))));
            }
        }

        // With nothing changed, nothing is saved, no change is noted and no event is published.
        if (said.isEmpty()) {
            return settings();
        }
        settings.setChangedBy(by);
        settings.setChangedAt(Instant.now(clock));
        transaction.executeWithoutResult(status -> settingsRepository.save(settings));
        // Reads cached under the old settings are stale.
        cache.clear();

        if (changeLog != null) {
            changeLog.note("WEATHER", "weather", null,
                    "Времето в прогнозата: " + String.join("; ", said) + ".", by);
        }
        events.publishEvent(new CalendarChangedEvent("WEATHER"));
        return settings();
    }

    /** Whether geocoding found the town this session, or {@code null} if it was not asked. */
    private Boolean found(String town) {
        return lookedUp.get(WeatherPlace.queryOf(town));
    }

    /**
     * Resolves a typed town to a point - from the places already kept, else by geocoding, whose answer is
     * kept. {@code null} means the town was not found.
     */
    WeatherPlace resolve(String town) {
        // The stored place id comes from the normalized query, so towns typed differently but with
        // the same query share one stored place and are geocoded once.
        String query = WeatherPlace.queryOf(town);
        if (query.isEmpty()) {
            return null;
        }
        WeatherPlace kept = places.findById(WeatherPlace.idFor(query)).orElse(null);
        if (kept != null) {
            return kept;
        }
        WeatherProvider.Place found = provider.geocode(town.trim());
        // Only geocoding answers are recorded. A place already kept, or an Unavailable failure,
        // leaves lookedUp as it was.
        lookedUp.put(query, found != null);
        if (found == null) {
            return null;
        }
        WeatherPlace place = WeatherPlace.builder()
                .id(WeatherPlace.idFor(query)).query(query)
                .name(found.name()).region(found.region()).country(found.country())
                .latitude(BigDecimal.valueOf(found.latitude()).setScale(4, RoundingMode.HALF_UP))
                .longitude(BigDecimal.valueOf(found.longitude()).setScale(4, RoundingMode.HALF_UP))
                .resolvedAt(Instant.now(clock)).build();
        transaction.executeWithoutResult(status -> places.save(place));
        log.info("Заявки: градът за времето е {} ({}).", describe(place), place.placeKey());
        return place;
    }

    /** The place's name, region and coordinates. */
    static String describe(WeatherPlace place) {
        String region = place.getRegion() == null || place.getRegion().isBlank()
                || place.getRegion().equals(place.getName()) ? "" : ", " + place.getRegion();
        return place.getName() + region
                + " (" + OrderPlanner.num2(place.getLatitude().doubleValue())
                + "; " + OrderPlanner.num2(place.getLongitude().doubleValue()) + ")";
    }

    /** The configured town, else the company's city. */
    String town() {
        WeatherSettings settings = currentSettings();
        if (settings.getTown() != null && !settings.getTown().isBlank()) {
            return settings.getTown();
        }
        return companyCity();
    }

    /**
     * The company's city, read at most once per CITY_TTL. When reading fails, the last known one.
     */
    String companyCity() {
        CachedCity known = city;
        Instant now = Instant.now(clock);
        if (known != null && known.at().plus(CITY_TTL).isAfter(now)) {
            return known.name();
        }
        String name;
        try {
            PartnerServiceClient.CompanyView company = partners.getCompanyProfile();
            name = company == null || company.city() == null || company.city().isBlank()
                    ? null : company.city().trim();
        } catch (RuntimeException e) {
            return known == null ? null : known.name();
        }
        // A missing or blank city is not cached, so every call asks the partner service again
        // until one is set.
        city = name == null ? null : new CachedCity(name, now);
        return name;
    }

    /**
     * The town's stored place, or {@code null} while there is none. Falls back to the last resolved query
     * when no town is known.
     */
    WeatherPlace place() {
        String town = town();
        // With no town, the last query that found a stored place is used. This keeps the weather
        // available while the company city cannot be read and none is cached.
        String query = town == null ? lastQuery : WeatherPlace.queryOf(town);
        if (query == null || query.isEmpty()) {
            return null;
        }
        WeatherPlace place = places.findById(WeatherPlace.idFor(query)).orElse(null);
        if (place != null) {
            lastQuery = query;
        }
        return place;
    }

    /**
     * Fetches today's forecast and the missing history for the town, within the budget. Returns a line
     * about what was fetched, or {@code null} when nothing was.
     */
    public synchronized String runDue(Duration budget) {
        WeatherSettings settings = currentSettings();
        if (!settings.isEnabled()) {
            return null;
        }

        Instant now = Instant.now(clock);
        if (retryAt != null && now.isBefore(retryAt)) {
            return null;
        }
        // The budget is timed with System.nanoTime rather than the clock, so it still runs when
        // the clock is fixed or moved.
        long started = System.nanoTime();
        LocalDate today = LocalDate.now(clock);
        try {
            String town = town();
            if (town == null) {
                say("Заявки: няма град за времето (Настройки → Времето в прогнозата, или градът на фирмата) - прогнозата е без него.");
                return null;
            }
            WeatherPlace place = resolve(town);
            if (place == null) {
                say("Заявки: градът „" + town + "“ не е намерен за времето - прогнозата е без него.");
                // A town that is not found also pauses rounds for RETRY. Nothing is stored for it,
                // so each attempt asks geocoding again.
                retryAt = now.plus(RETRY);
                return null;
            }
            lastQuery = place.getQuery();
            List<String> done = new ArrayList<>();
            UUID where = OrderPlanningService.DEFAULT_LOCATION;

            // Today's forecast is fetched once.
            if (!forecasts.existsByLocationIdAndPlaceKeyAndIssuedOn(where, place.placeKey(), today)) {
                // This call is not bounded by the budget, which only limits the archive calls that
                // follow.
                List<Weather.Day> days = provider.forecast(place.getLatitude().doubleValue(),
                        place.getLongitude().doubleValue(), PAST_DAYS, FORECAST_DAYS);
                int ahead = keepForecast(where, place, today, days, now);
                done.add("прогноза за " + ahead + " дни");
            }

            // The backfill runs until it finishes at most once a day per place, and only when the
            // forecast fetch left time in the budget.
            if (!today.equals(archiveAsked.get(place.placeKey())) && (System.nanoTime() - started < budget.toNanos())) {
                int[] archive = backfill(where, place, today, started, budget, now);
                if (archive[0] > 0) {
                    done.add(archive[0] + " измерени дни");
                }
                if (archive[1] == 0) {
                    // The backfill finished; it is not asked again today.
                    archiveAsked.put(place.placeKey(), today);
                }
            }

            if (done.isEmpty()) {
                return null;
            }
            cache.clear();
            lastSaid = null;   // a new reading was taken, so the next failure deserves saying
            String text = "времето за " + describe(place) + ": " + String.join(", ", done);
            log.info("Заявки: взето {}.", text);
            return text;
        } catch (WeatherProvider.Unavailable e) {
            retryAt = now.plus(RETRY);
            say("Заявки: времето не се взе (" + e.getMessage()
                    + ") - заявките се смятат без новото време; опитва се пак след час.");
            return null;
        }
    }

    /** Logs a warning only when it differs from the last one said. */
    private void say(String text) {
        if (!text.equals(lastSaid)) {
            log.warn(text);
            lastSaid = text;
        }
    }

    /** Stores the forecast days ahead; days already past are stored as RECENT observations. */
    int keepForecast(UUID where, WeatherPlace place, LocalDate today, List<Weather.Day> days, Instant now) {
        String key = place.placeKey();
        List<WeatherForecast> ahead = new ArrayList<>();
        List<Weather.Day> past = new ArrayList<>();
        for (Weather.Day day : days) {
            // Days before today from the forecast's past range are measured days and are stored as
            // RECENT observations.
            if (day.day().isBefore(today)) {
                past.add(day);
                continue;
            }
            // Lead is the number of days after the issue day, so a forecast issued today for the
            // day after tomorrow has lead 2. Leads past Weather.MAX_LEAD are dropped.
            int lead = (int) ChronoUnit.DAYS.between(today, day.day());
            if (lead > Weather.MAX_LEAD) {
                continue;
            }
            // The id is built from location, issue day and day, so a repeat fetch on the same day
            // overwrites its own rows.
            ahead.add(WeatherForecast.builder()
                    .id(WeatherForecast.idFor(where, today, day.day()))
                    .locationId(where).issuedOn(today).day(day.day()).leadDays(lead).placeKey(key)
                    .tMean(degrees(day.mean())).tMin(degrees(day.min())).tMax(degrees(day.max()))
                    .precipitation(rain(day.precipitation()))
                    .sunshineHours(hours(day.sunshine())).daylightHours(hours(day.daylight()))
                    .fetchedAt(now).build());
        }
        // Forecast days and past days are written in one transaction. On failure neither is kept,
        // and the existence check above lets the next round fetch today's forecast again.
        transaction.executeWithoutResult(status -> {
            forecasts.saveAll(ahead);
            keepMeasured(where, key, past, "RECENT", now);
        });
        return ahead.size();
    }

    /**
     * Fills the history with archived days, then refills one chunk of days without sunshine. Returns the
     * number of days kept and 1 when the budget ran out, else 0.
     */
    int[] backfill(UUID where, WeatherPlace place, LocalDate today, long started, Duration budget, Instant now) {
        // The window runs from HISTORY_DAYS before today to ARCHIVE_LAG_DAYS before today, both
        // ends included, so the archive is expected to supply 1127 - 2 + 1 = 1126 days.
        LocalDate first = today.minusDays(HISTORY_DAYS);
        LocalDate last = today.minusDays(ARCHIVE_LAG_DAYS);
        Set<LocalDate> have = new HashSet<>();
        TreeSet<LocalDate> withoutSun = new TreeSet<>();
        for (WeatherObservation row : observations
                .findByLocationIdAndPlaceKeyAndDayBetweenOrderByDayAsc(where, place.placeKey(), first, last)) {
            // Only ARCHIVE rows count as present, so days stored as RECENT from the forecast are
            // still asked of the archive and replaced by it.
            if ("ARCHIVE".equals(row.getSource())) {
                have.add(row.getDay());
                if (row.getSunshineHours() == null) {
                    withoutSun.add(row.getDay());
                }
            }
        }
        TreeSet<LocalDate> missing = new TreeSet<>();
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            if (!have.contains(day)) {
                missing.add(day);
            }
        }
        int kept = 0;
        while (!missing.isEmpty()) {
            // The budget is checked only before each call, so one slow archive call can run past
            // it. Returning 1 leaves archiveAsked unset, and the next round continues from the
            // remaining gaps.
            if (System.nanoTime() - started >= budget.toNanos()) {
                return new int[]{kept, 1};
            }
            LocalDate from = missing.first();
            // Each chunk starts at the oldest missing day and spans ARCHIVE_CHUNK_DAYS days,
            // clamped to last. With nothing stored, the 1126 days take four calls: three of 366
            // days and one of 28.
            LocalDate to = from.plusDays(ARCHIVE_CHUNK_DAYS - 1L);
            if (to.isAfter(last)) {
                to = last;
            }
            List<Weather.Day> days = provider.archive(place.getLatitude().doubleValue(),
                    place.getLongitude().doubleValue(), from, to);
            List<Weather.Day> wanted = new ArrayList<>();
            for (Weather.Day day : days) {
                if (missing.contains(day.day())) {
                    wanted.add(day);
                }
            }
            transaction.executeWithoutResult(status -> keepMeasured(where, place.placeKey(), wanted, "ARCHIVE", now));
            kept += wanted.size();
            // Every day in the asked span leaves the missing set, including days the archive did
            // not return. The loop therefore always advances and ends, and those days are asked
            // again on a later round.
            missing.subSet(from, true, to, true).clear();
        }

        // Refill sunshine from the first gap after the last refilled day, or from the oldest gap.
        if (!withoutSun.isEmpty() && System.nanoTime() - started < budget.toNanos()) {
            // One chunk of sunshine gaps is refilled per round, moving past the last refilled day
            // each time. Once no gap lies after it, the rotation starts again from the oldest gap.
            // The position is held in memory only.
            LocalDate after = sunRefilledThrough.get(place.placeKey());
            LocalDate from = (after != null && withoutSun.higher(after) != null) ? withoutSun.higher(after)
                    : withoutSun.first();
            LocalDate to = from.plusDays(ARCHIVE_CHUNK_DAYS - 1L).isAfter(last) ? last : from.plusDays(ARCHIVE_CHUNK_DAYS - 1L);
            List<Weather.Day> refill = new ArrayList<>();
            for (Weather.Day day : provider.archive(place.getLatitude().doubleValue(),
                    place.getLongitude().doubleValue(), from, to)) {
                // Only days the archive now has sunshine for are written. The rest stay without
                // sunshine and come round again.
                if (day.sunshine() != null && withoutSun.contains(day.day())) {
                    refill.add(day);
                }
            }
            transaction.executeWithoutResult(status -> keepMeasured(where, place.placeKey(), refill, "ARCHIVE", now));
            sunRefilledThrough.put(place.placeKey(), to);
        }
        return new int[]{kept, 0};
    }

    /**
     * Stores measured days. A RECENT day does not replace an ARCHIVE one for the same place, unchanged rows
     * are skipped, and a known sunshine value is not cleared by a day without one.
     */
    private void keepMeasured(UUID where, String key, List<Weather.Day> days, String source, Instant now) {
        if (days.isEmpty()) {
            return;
        }
        List<UUID> ids = new ArrayList<>();
        for (Weather.Day day : days) {
            ids.add(WeatherObservation.idFor(where, day.day()));
        }
        java.util.Map<UUID, WeatherObservation> existing = new java.util.HashMap<>();
        for (WeatherObservation row : observations.findAllById(ids)) {
            existing.put(row.getId(), row);
        }
        List<WeatherObservation> rows = new ArrayList<>();
        for (Weather.Day day : days) {
            UUID id = WeatherObservation.idFor(where, day.day());
            WeatherObservation row = existing.get(id);
            // A RECENT day is skipped only over an ARCHIVE row of the same place. Rows are keyed
            // by location and day alone, so a row kept for another place is overwritten whatever
            // its source.
            if (row != null && "RECENT".equals(source) && "ARCHIVE".equals(row.getSource())
                    && key.equals(row.getPlaceKey())) {
                continue;                    // the archive has the final word on the days it has
            }
            if (row == null) {
                row = WeatherObservation.builder()
                        .id(id).locationId(where).day(day.day()).build();
            }
            BigDecimal mean = degrees(day.mean());
            BigDecimal sunshine = hours(day.sunshine());
            // Only place, source, mean, precipitation and sunshine are compared. A day whose
            // minimum or maximum alone changed counts as unchanged and is not written, and a null
            // sunshine matches any stored value.
            if (key.equals(row.getPlaceKey()) && source.equals(row.getSource())
                    && mean.equals(row.getTMean())
                    && rain(day.precipitation()).equals(row.getPrecipitation())
                    && (sunshine == null || sunshine.equals(row.getSunshineHours()))) {
                continue;   // unchanged
            }
            row.setPlaceKey(key);
            row.setTMean(mean);
            row.setTMin(degrees(day.min()));
            row.setTMax(degrees(day.max()));
            row.setPrecipitation(rain(day.precipitation()));
            // Sunshine and daylight move together. A day without sunshine leaves both stored
            // values as they were, so a later fetch without sunshine never clears them.
            if (sunshine != null) {
                row.setSunshineHours(sunshine);
                row.setDaylightHours(hours(day.daylight()));
            }
            row.setSource(source);
            row.setFetchedAt(now);
            rows.add(row);
        }
        observations.saveAll(rows);
    }

    /** Rounds to two decimals. */
    private static BigDecimal degrees(Double value) {
        return value == null ? null : BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal degrees(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }

    /** Rain is never negative. */
    private static BigDecimal rain(double value) {
        return BigDecimal.valueOf(Math.max(0.0, value)).setScale(2, RoundingMode.HALF_UP);
    }

    /** Clamped to 0-24 hours. */
    private static BigDecimal hours(Double value) {
        // Clamped before rounding, so 25.3 becomes 24.00 and -0.1 becomes 0.00.
        return value == null ? null
                : BigDecimal.valueOf(Math.max(0.0, Math.min(24.0, value))).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The weather for the configured place, or {@code null} when it is off or no place is known. The
     * location argument is not used.
     */
    public Weather weatherFor(UUID location, LocalDate today) {
        if (!currentSettings().isEnabled()) {
            return null;
        }
        WeatherPlace place = place();
        return place == null ? null : read(place, today);
    }

    /** Builds the weather for a place from the stored rows, cached per day for CACHE_TTL. */
    private Weather read(WeatherPlace place, LocalDate today) {
        String key = place.placeKey();
        Instant now = Instant.now(clock);
        CachedWeather kept = cache.get(key);
        // A cached read is reused only for the same today and within CACHE_TTL. A null result is
        // cached too, so a place without observations is not read again until the entry expires or
        // the cache is cleared.
        if (kept != null && kept.today().equals(today) && kept.at().plus(CACHE_TTL).isAfter(now)) {
            return kept.weather();
        }
        UUID where = OrderPlanningService.DEFAULT_LOCATION;

        List<Weather.Day> days = new ArrayList<>();
        for (WeatherObservation row : observations.findByLocationIdAndPlaceKeyAndDayBetweenOrderByDayAsc(
                where, key, today.minusDays(HISTORY_DAYS), today)) {
            days.add(new Weather.Day(row.getDay(), row.getTMean().doubleValue(),
                    number(row.getTMin()), number(row.getTMax()),
                    row.getPrecipitation() == null ? 0.0 : row.getPrecipitation().doubleValue(),
                    number(row.getSunshineHours()), number(row.getDaylightHours())));
        }
        Weather weather = null;
        // Forecasts alone give no weather: without at least one observed day the result is null.
        if (!days.isEmpty()) {
            List<Weather.Issued> issued = new ArrayList<>();
            for (WeatherForecast row : forecasts
                    .findByLocationIdAndPlaceKeyAndIssuedOnGreaterThanEqualOrderByIssuedOnAscDayAsc(
                            where, key, today.minusDays(ISSUED_DAYS))) {
                // The query bounds issuedOn only from below, at ISSUED_DAYS back, so rows issued
                // after the given today are dropped here.
                if (row.getIssuedOn().isAfter(today)) {
                    continue;            // issued after today
                }
                issued.add(new Weather.Issued(row.getIssuedOn(),
                        new Weather.Day(row.getDay(), row.getTMean().doubleValue(),
                                number(row.getTMin()), number(row.getTMax()),
                                row.getPrecipitation() == null ? 0.0 : row.getPrecipitation().doubleValue(),
                                number(row.getSunshineHours()), number(row.getDaylightHours()))));
            }
            weather = Weather.of(place.getName(), days, issued);
        }
        cache.put(key, new CachedWeather(today, now, weather));
        return weather;
    }

    private static Double number(BigDecimal value) {
        return value == null ? null : value.doubleValue();
    }

    /**
     * How close the stored forecasts came to the measured days, per lead, with a line describing it.
     * {@code null} when there is no weather.
     */
    public ForecastDtos.WeatherAccuracy accuracy() {
        Weather weather = weatherFor(OrderPlanningService.DEFAULT_LOCATION, LocalDate.now(clock));
        if (weather == null) {
            return null;
        }
        List<ForecastDtos.WeatherLead> leads = new ArrayList<>();
        int compared = 0;
        for (Weather.Lead lead : weather.leads()) {
            // Leads with no compared pair are left out of both the list and the count.
            if (lead.pairs() <= 0) {
                continue;
            }
            compared += lead.pairs();
            leads.add(new ForecastDtos.WeatherLead(lead.lead(), lead.pairs(),
                    round(lead.meanAbsError()), round(lead.skill()), round(lead.reliability())));
        }
        String text;
        if (compared == 0) {
            text = weather.lastIssued() == null
                    ? "Още няма пазени прогнози за времето в " + weather.place() + "."
                    : "Прогнозите за времето в " + weather.place()
                    + " се пазят - колко се сбъдват се вижда, щом дойдат измерените дни.";
        } else {
            Weather.Lead one = weather.leads().get(1);
            text = "Прогнозите за времето в " + weather.place() + ", сравнени с измереното ("
                    + compared + " дни): "
                    + (one.pairs() > 0
                    ? "ден напред грешат средно с " + OrderPlanner.num(one.meanAbsError()) + "° и се вземат за ~"
                    + Math.round(one.reliability() * 100) + "% от себе си; " : "")
                    + "колкото по-далеч напред, толкова по-малко се вземат.";
        }
        return new ForecastDtos.WeatherAccuracy(weather.place(), leads, text);
    }

    /** Rounds to three decimals. */
    private static Double round(Double value) {
        // Rounded to three decimals, so 0.12345 becomes 0.123.
        return value == null ? null : Math.round(value * 1000) / 1000.0;
    }
}
