/*
 * Fetches daily weather over HTTP from the configured geocoding, forecast and archive endpoints.
 * geocode turns a town name into the first matching Place. forecast and archive build a query for
 * a coordinate and pass the JSON answer to days, which turns the shared daily block into
 * Weather.Day records. Every request goes through get, which turns timeouts, I/O failures,
 * interrupts, unreadable bodies, a 429, any non-2xx status or an error-flagged answer into
 * Unavailable. The class holds only final fields set in the constructor. place and days are static
 * and take a parsed tree, so they can be exercised without a network call.
 */
package bg.market.purchase.ordering;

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
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Weather source backed by Open-Meteo: geocoding, forecast and archive of daily values.
 * It keeps nothing itself. {@code purchase.weather.source=direct} picks it.
 */
@Component
@ConditionalOnProperty(name = "purchase.weather.source", havingValue = "direct")
public class OpenMeteoWeatherProvider implements WeatherProvider {

    /** Connect and request timeout for every call. */
    static final Duration TIMEOUT = Duration.ofSeconds(10);

    /** The daily values asked for in forecast and archive requests. */
    static final String DAILY = "temperature_2m_mean,temperature_2m_min,temperature_2m_max,"
            + "precipitation_sum,sunshine_duration,daylight_duration";

    /**
     * Sent as the timezone parameter, so each daily value and its date follow local days in this
     * zone. It is URL-encoded because the slash must not be sent raw.
     */
    static final String ZONE = "Europe/Sofia";

    private final HttpClient http;
    private final ObjectMapper objectMapper;
    private final String forecastUrl;
    private final String archiveUrl;
    private final String geocodingUrl;

    public OpenMeteoWeatherProvider(ObjectMapper objectMapper,
            @Value("${purchase.weather.forecast-url:https://api.open-meteo.com/v1/forecast}") String forecastUrl,
            @Value("${purchase.weather.archive-url:https://archive-api.open-meteo.com/v1/archive}") String archiveUrl,
            @Value("${purchase.weather.geocoding-url:https://geocoding-api.open-meteo.com/v1/search}") String geocodingUrl) {
        this.objectMapper = objectMapper;
        this.forecastUrl = forecastUrl;
        this.archiveUrl = archiveUrl;
        this.geocodingUrl = geocodingUrl;
        // The client bounds only the connect phase. get sets the same TIMEOUT on each request to
        // bound the whole exchange. NORMAL follows redirects except from HTTPS to HTTP.
        this.http = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    @Override
    public Place geocode(String town) {
        // Only one result is requested, limited to country code BG with language bg. A null town
        // is sent as an empty name.
        String url = geocodingUrl + "?name=" + encode(town) + "&count=1&language=bg&countryCode=BG&format=json";
        return place(get(url), town);
    }

    /** The first result of a place lookup, or null when there is none or it lacks coordinates. */
    static Place place(JsonNode answer, String town) {
        // path never returns null, so a missing or empty results array yields a missing node and
        // ends in the null return instead of an exception.
        JsonNode first = answer.path("results").path(0);
        if (first.isMissingNode() || !first.path("latitude").isNumber() || !first.path("longitude").isNumber()) {
            return null; // a place we cannot point at is a place we do not use
        }
        // The name falls back to the town as given. admin1 and country become null when they are
        // absent or JSON null.
        return new Place(
                first.path("name").asText(town),
                text(first.path("admin1")),
                text(first.path("country")),
                first.path("latitude").asDouble(),
                first.path("longitude").asDouble());
    }

    @Override
    public List<Weather.Day> forecast(double latitude, double longitude, int pastDays, int forecastDays) {
        // A negative pastDays is sent as 0 and a forecastDays below 1 is sent as 1, so (-3, 0)
        // asks for past_days=0 and forecast_days=1.
        String url = forecastUrl
                + "?latitude=" + coordinate(latitude) + "&longitude=" + coordinate(longitude)
                + "&daily=" + DAILY + "&timezone=" + encode(ZONE)
                + "&past_days=" + Math.max(0, pastDays) + "&forecast_days=" + Math.max(1, forecastDays);
        return days(get(url));
    }

    @Override
    public List<Weather.Day> archive(double latitude, double longitude, LocalDate from, LocalDate to) {
        // The dates go out in LocalDate's ISO yyyy-MM-dd form.
        String url = archiveUrl
                + "?latitude=" + coordinate(latitude) + "&longitude=" + coordinate(longitude)
                + "&start_date=" + from + "&end_date=" + to
                + "&daily=" + DAILY + "&timezone=" + encode(ZONE);
        return days(get(url));
    }

    /** Parses the daily block, which forecast and archive answers share. */
    static List<Weather.Day> days(JsonNode answer) {
        JsonNode daily = answer.path("daily");
        JsonNode time = daily.path("time");
        // Without a time array there is nothing to index the other arrays by, so the answer counts
        // as unavailable. An empty array still gives an empty list.
        if (!time.isArray()) {
            throw new Unavailable("Отговорът за времето е без дни.");
        }
        List<Weather.Day> days = new ArrayList<>();
        for (int i = 0; i < time.size(); i++) {
            LocalDate day;
            try {
                day = LocalDate.parse(time.get(i).asText());
            } catch (RuntimeException bad) {
                continue; // one garbled day is skipped, the rest are kept
            }
            // The value arrays are read at the same index as time. A missing, null or non-numeric
            // entry becomes null.
            Double min = number(daily.path("temperature_2m_min").path(i));
            Double max = number(daily.path("temperature_2m_max").path(i));
            Double mean = number(daily.path("temperature_2m_mean").path(i));
            // A min of 4.0 and a max of 12.0 with no mean give a mean of 8.0.
            if (mean == null && min != null && max != null) {
                mean = (min + max) / 2.0; // the parser does not guess more than this
            }
            if (mean == null) {
                continue; // a day without a temperature is skipped
            }
            // Missing precipitation is stored as 0, while missing sunshine and daylight stay null.
            // Both durations arrive in seconds and are stored in hours, so 36000 becomes 10.0.
            Double rain = number(daily.path("precipitation_sum").path(i));
            Double sun = number(daily.path("sunshine_duration").path(i));
            Double light = number(daily.path("daylight_duration").path(i));
            days.add(new Weather.Day(day, mean, min, max,
                    rain == null ? 0 : rain,
                    sun == null ? null : sun / 3600.0,
                    light == null ? null : light / 3600.0));
        }
        return days;
    }

    private JsonNode get(String url) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpTimeoutException slow) {
            throw new Unavailable("услугата за времето не отговори за " + TIMEOUT.toSeconds() + " s");
        } catch (IOException e) {
            throw new Unavailable("няма връзка с услугата за времето (" + e.getMessage() + ")");
        } catch (InterruptedException e) {
            // Restoring the flag lets callers further up still see the interrupt after catching
            // Unavailable.
            Thread.currentThread().interrupt(); // the run is over - give the interrupt back
            throw new Unavailable("прекъснато");
        }
        JsonNode body;
        try {
            // An empty or missing body becomes an empty object, so the status checks below still
            // run and path lookups just see missing nodes.
            body = response.body() == null || response.body().isBlank()
                    ? objectMapper.createObjectNode()
                    : objectMapper.readTree(response.body());
        } catch (IOException e) {
            throw new Unavailable("отговорът на услугата за времето не се разчете");
        }
        // The body is parsed before the status is checked, so a non-JSON error page raises the
        // unreadable-answer message rather than the status one.
        if (response.statusCode() == 429) {
            throw new Unavailable("услугата за времето помоли да се изчака");
        }
        // A 2xx answer carrying "error": true also fails. The reason text is appended only when it
        // is non-blank.
        if (response.statusCode() < 200 || response.statusCode() >= 300 || body.path("error").asBoolean(false)) {
            String reason = body.path("reason").asText("");
            throw new Unavailable("услугата за времето отговори с грешка " + response.statusCode()
                    + (reason.isBlank() ? "" : ": " + reason));
        }
        return body;
    }

    private static Double number(JsonNode node) {
        // Null for anything that is not a JSON number, including a JSON null or a numeric string.
        return node == null || !node.isNumber() ? null : node.asDouble();
    }

    private static String text(JsonNode node) {
        return node == null || node.isMissingNode() || node.isNull() ? null : node.asText();
    }

    /** Locale.ROOT keeps a decimal point instead of a locale's comma. */
    private static String coordinate(double value) {
        // Four decimals, so 42.69751 is sent as 42.6975.
        return String.format(Locale.ROOT, "%.4f", value);
    }

    private static String encode(String text) {
        // URLEncoder writes a space as "+" in form style. Replacing it with %20 keeps a space in a
        // town name a space in the query.
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
