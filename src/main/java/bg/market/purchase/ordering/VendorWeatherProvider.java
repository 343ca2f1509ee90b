/*
 * Gets weather through the vendor's relay server, which answers in the same JSON shape as
 * Open-Meteo, and turns it into places and daily weather with OpenMeteoWeatherProvider's static
 * parsers. The bean exists unless purchase.weather.source is "direct". geocode, forecast and
 * archive each build a path and pass it to get. get adds the installation and licence headers,
 * sends the request, parses the body and turns any failure into Unavailable with a readable
 * message. forecast then trims the server's full window to the requested days, using the
 * Sofia-zone clock.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.ai.AiProperties;
import bg.market.purchase.ai.RelaySettings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

/**
 * Времето през сървъра на доставчика, в същия вид като при Open-Meteo.
 */
@Component
@ConditionalOnExpression("!'direct'.equals('${purchase.weather.source:vendor}')")
public class VendorWeatherProvider implements WeatherProvider {

    private static final Logger log = LoggerFactory.getLogger(VendorWeatherProvider.class);

    /** Време за връзка и за прогноза/геокодиране. */
    static final Duration TIMEOUT = Duration.ofSeconds(10);

    /** Историята е по-обемна от прогнозата, затова се чака по-дълго. */
    static final Duration ARCHIVE_TIMEOUT = Duration.ofSeconds(20);

    /** Часовата зона, по която се определя днешният ден. */
    static final ZoneId ZONE = ZoneId.of("Europe/Sofia");

    private final RelaySettings settings;
    private final ObjectMapper objectMapper;
    private final HttpClient http;
    private final Duration timeout;
    private final Duration archiveTimeout;

    /**
     * "Today" in forecast follows this zone; setClock replaces it so a fixed day can be used.
     */
    private Clock clock = Clock.system(ZONE);

    @Autowired
    public VendorWeatherProvider(AiProperties properties, ObjectMapper objectMapper,
                                 @Value("${purchase.weather.source:vendor}") String source) {
        // Relay settings come from the relay section of the AI properties; the default short and
        // archive timeouts are used.
        this(new RelaySettings(properties.getRelay()), objectMapper, TIMEOUT, ARCHIVE_TIMEOUT);
        // Непозната стойност не спира работата - времето пак идва през сървъра на доставчика.
        String value = source == null ? "" : source.trim();
        // Blank or "vendor" is silent; any other value, e.g. "Vendor", only logs a warning, and
        // the relay is still used.
        if (!value.isEmpty() && !"vendor".equals(value)) {
            log.warn("Заявки: purchase.weather.source={} не е познато (vendor или direct) - времето"
                    + " идва през сървъра на доставчика.", value);
        }
    }

    VendorWeatherProvider(RelaySettings settings, ObjectMapper objectMapper,
                          Duration timeout, Duration archiveTimeout) {
        this.settings = settings;
        this.objectMapper = objectMapper;
        this.timeout = timeout;
        this.archiveTimeout = archiveTimeout;
        // Only the connection uses this timeout; each request gets its own timeout in get.
        this.http = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Дали адресът на сървъра на доставчика е известен. */
    public boolean configured() {
        return settings.serverKnown();
    }

    @Override
    public Place geocode(String town) {
        JsonNode answer = get("/v1/weather/geocode?name=" + encode(town), timeout);
        return OpenMeteoWeatherProvider.place(answer, town);
    }

    @Override
    public List<Weather.Day> forecast(double latitude, double longitude, int pastDays, int forecastDays) {
        JsonNode answer = get("/v1/weather/forecast?lat=" + coordinate(latitude)
                + "&lon=" + coordinate(longitude), timeout);

        // Сървърът връща целия си прозорец - оставят се само поисканите дни.
        LocalDate today = LocalDate.now(clock);
        // Example: today is June 10, pastDays 2 and forecastDays 3 give June 8 to June 12. A
        // negative pastDays counts as 0, and a forecastDays below 1 counts as 1, so today always
        // stays in range.
        LocalDate first = today.minusDays(Math.max(0, pastDays));
        LocalDate last = today.plusDays(Math.max(1, forecastDays) - 1L);

        List<Weather.Day> days = new ArrayList<>();
        for (Weather.Day day : OpenMeteoWeatherProvider.days(answer)) {
            // Both bounds are inclusive; days outside them are dropped in the server's order.
            if (day.day().isBefore(first) || day.day().isAfter(last)) {
                continue;
            }
            days.add(day);
        }
        return days;
    }

    @Override
    public List<Weather.Day> archive(double latitude, double longitude, LocalDate from, LocalDate to) {
        // The dates go out as ISO yyyy-MM-dd, and the archive uses the longer timeout.
        return OpenMeteoWeatherProvider.days(get("/v1/weather/archive?lat=" + coordinate(latitude)
                + "&lon=" + coordinate(longitude)
                + "&from=" + from + "&to=" + to, archiveTimeout));
    }

    private JsonNode get(String path, Duration wait) {
        // Fails before any network call, so an unconfigured install never sends a request.
        if (!configured()) {
            throw new Unavailable("няма адрес на сървъра на доставчика - Настройки → Лиценз и сървър");
        }

        HttpRequest.Builder request = HttpRequest.newBuilder()
                .uri(URI.create(settings.url() + path))
                .timeout(wait)
                .header("Accept", "application/json")
                .header("X-Installation-Id", settings.installationId())
                .GET();
        // The installation id is always sent; the licence header is added only when the key is not
        // blank.
        String licence = settings.licenseKey();
        if (!licence.isBlank()) {
            request.header("X-License-Key", licence);
        }

        HttpResponse<String> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpTimeoutException e) {
            throw new Unavailable("сървърът на доставчика не отговори за " + wait.toSeconds() + " s");
        } catch (IOException e) {
            throw new Unavailable("няма връзка със сървъра на доставчика (" + e.getMessage() + ")");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new Unavailable("прекъснато");
        }

        JsonNode parsed;
        try {
            // The body is parsed before the status is checked, so error messages can quote the
            // server's message. A null or blank body becomes an empty object, and message then
            // reads as "". A non-JSON error body fails here as unreadable, before its status is
            // looked at.
            parsed = response.body() == null || response.body().isBlank()
                    ? objectMapper.createObjectNode()
                    : objectMapper.readTree(response.body());
        } catch (IOException e) {
            throw new Unavailable("отговорът на сървъра на доставчика не се разчете");
        }

        int status = response.statusCode();
        // Empty when the answer has no message field.
        String said = parsed.path("message").asText("");
        if (status == 404) {
            throw new Unavailable("сървърът на доставчика още не дава времето - "
                    + "сървърът трябва да се обнови");
        }
        // 401, 402 and 403 are all reported as the licence being refused, with the status and the
        // server's message.
        if (status == 401 || status == 402 || status == 403) {
            throw new Unavailable("сървърът на доставчика не приема лиценза ("
                    + status + (said.isBlank() ? "" : ": " + said) + ")");
        }
        if (status == 429) {
            throw new Unavailable("сървърът на доставчика помоли да се изчака"
                    + (said.isBlank() ? "" : ": " + clause(said)));
        }
        if (status == 503) {
            throw new Unavailable(said.isBlank()
                    ? "услугата за времето през сървъра на доставчика не отговаря"
                    : "сървърът на доставчика: " + clause(said));
        }
        // Any status left outside 200 to 299, including redirects, ends up here.
        if (status < 200 || status >= 300) {
            throw new Unavailable("сървърът на доставчика отговори с грешка " + status
                    + (said.isBlank() ? "" : ": " + said));
        }
        return parsed;
    }

    /**
     * Съобщението на сървъра като част от изречение: без крайните точки и с малка начална буква.
     */
    static String clause(String said) {
        // Example: "  Try later.. " trims to "Try later..", loses both dots to become "Try later",
        // and returns "try later". Text made only of dots or spaces returns "".
        String text = said.trim();
        while (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        if (text.isEmpty()) {
            return "";
        }
        return Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }

    private static String coordinate(double value) {
        // Locale.ROOT keeps a dot as the decimal separator in any locale, rounding to four places,
        // e.g. 42.69751 becomes "42.6975".
        return String.format(Locale.ROOT, "%.4f", value);
    }

    private static String encode(String text) {
        // URLEncoder writes spaces as "+", so they are changed to "%20", e.g. "Stara Zagora"
        // becomes "Stara%20Zagora". A null town is sent as an empty name.
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
