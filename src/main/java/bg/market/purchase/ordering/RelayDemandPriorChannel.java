/*
 * Talks to a remote relay over HTTP to upload demand profiles, fetch shared demand priors for a
 * category, and withdraw this installation's data. Each public call builds a request through
 * request(), which stops with Unavailable before any network traffic if the settings are not
 * configured. Each call then narrows the caller's timeout with bounded() and passes the request to
 * send(). send() turns transport errors, non-2xx statuses and unreadable JSON into Unavailable,
 * and returns null for a blank body. Callers treat that null as zero accepted, no priors, or not
 * deleted.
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link DemandPriorChannel} against the supplier's relay over plain HTTP.
 * The license key and installation id travel on every call, and every failure
 * surfaces as an Unavailable whose message goes to the owner as is.
 */
@Component
public class RelayDemandPriorChannel implements DemandPriorChannel {

    /** The relay contract's schema version. */
    static final int SCHEMA = 1;

    /** A ceiling no caller may loosen. */
    static final Duration TIMEOUT = Duration.ofSeconds(60);

    /**
     * Settings are read on every request, so the URL, license key and installation id must be
     * present before any call is made.
     */
    private final RelaySettings settings;
    private final ObjectMapper objectMapper;
    private final HttpClient http;

    @Autowired
    public RelayDemandPriorChannel(AiProperties properties, ObjectMapper objectMapper) {
        this(new RelaySettings(properties.getRelay()), objectMapper);
    }

    /** Builds the channel from ready settings. */
    RelayDemandPriorChannel(RelaySettings settings, ObjectMapper objectMapper) {
        this.settings = settings;
        this.objectMapper = objectMapper;
        // The 10-second connect limit is separate from the per-request timeout, which bounded()
        // caps at 60 seconds.
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    }

    @Override
    public boolean configured() {
        return settings.configured();
    }

    @Override
    public int contribute(List<DemandProfiles.Outgoing> profiles, Duration timeout) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("schema", SCHEMA);
        body.put("profiles", profiles);
        try {
            JsonNode answer = send(request("/v1/demand-priors/contribute")
                    .timeout(bounded(timeout))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body))));
            // A blank reply counts as zero accepted, and so does a reply without a numeric
            // accepted field.
            return answer == null ? 0 : answer.path("accepted").asInt(0);
        } catch (IOException e) {
            // Only JSON serialization of the body can throw IOException here, because send()
            // already wraps its own I/O failures.
            throw new DemandPriorChannel.Unavailable("Профилите не се изпратиха: " + e.getMessage(), false);
        }
    }

    @Override
    public List<DemandPriorChannel.Incoming> category(String key, Duration timeout) {
        // URLEncoder writes spaces as "+", which suits form data but not a path segment. The
        // replace turns "fresh milk" into "fresh%20milk".
        JsonNode answer = send(request("/v1/demand-priors/category/"
                + URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20"))
                .timeout(bounded(timeout)).GET());
        List<DemandPriorChannel.Incoming> priors = new ArrayList<>();
        if (answer == null) {
            return priors; // an empty relay body yields no priors, not a failure
        }
        for (JsonNode p : answer.path("priors")) {
            List<Double> weekday = null;
            // A weekday vector is kept only when it has exactly seven entries. Otherwise it stays
            // null, and a non-numeric slot inside a seven-entry vector becomes a null element.
            if (p.path("weekday").isArray() && p.path("weekday").size() == 7) {
                weekday = new ArrayList<>(7);
                for (JsonNode d : p.path("weekday")) {
                    weekday.add(d.isNumber() ? d.asDouble() : null);
                }
            }
            priors.add(new DemandPriorChannel.Incoming(
                    p.path("kind").asText(null), p.path("key").asText(null),
                    p.path("weighted").asBoolean(false), weekday,
                    number(p.path("holiday")), number(p.path("preHoliday")),
                    number(p.path("ratePer1000")), p.path("installations").asInt(0)));
        }
        return priors;
    }

    @Override
    public boolean forget(Duration timeout) {
        JsonNode answer = send(request("/v1/demand-priors/mine")
                .timeout(bounded(timeout)).DELETE());
        // A blank body, or one with no deleted flag, counts as not deleted.
        return answer != null && answer.path("deleted").asBoolean(false);
    }

    /** A caller's timeout applies only up to the ceiling; missing or non-positive ones get the ceiling. */
    static Duration bounded(Duration timeout) {
        // For example, 90s and 0s both become 60s, null becomes 60s, and 30s stays 30s.
        return timeout == null || timeout.isNegative() || timeout.isZero() || timeout.compareTo(TIMEOUT) > 0 ? TIMEOUT : timeout;
    }

    private HttpRequest.Builder request(String path) {
        // Checking here means every public call fails fast with a settings message instead of a
        // connection error.
        if (!configured()) {
            throw new DemandPriorChannel.Unavailable(
                    settings.fromAgent()
                            ? "Няма въведен лиценз - въведи лицензния ключ в Настройки → Лиценз и сървър."
                            : "Няма адрес на сървъра или лиценз.", false);
        }
        // The TIMEOUT set here is a default. Each caller sets timeout(bounded(...)) afterwards,
        // and on the builder the later value replaces this one.
        return HttpRequest.newBuilder().uri(URI.create(settings.url() + path))
                .timeout(TIMEOUT).header("Accept", "application/json")
                .header("X-License-Key", settings.licenseKey())
                .header("X-Installation-Id", settings.installationId());
    }

    /** Sends, and maps every failure mode to an {@link DemandPriorChannel.Unavailable} in plain Bulgarian. */
    private JsonNode send(HttpRequest.Builder request) {
        HttpResponse<String> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpTimeoutException e) {
            throw new DemandPriorChannel.Unavailable("Сървърът на доставчика не отговори навреме.", false, true);
        } catch (IOException e) {
            throw new DemandPriorChannel.Unavailable("Няма връзка със сървъра на доставчика: " + e.getMessage(), false);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the caught exception, so code further up
            // still sees the interruption.
            Thread.currentThread().interrupt();
            throw new DemandPriorChannel.Unavailable("Прекъснато.", false);
        }
        int status = response.statusCode();
        // 404 is the only status whose Unavailable gets true as the second argument.
        if (status == 404) {
            throw new DemandPriorChannel.Unavailable(
                    "Сървърът на доставчика още не приема общата статистика - трябва да бъде обновен.", true);
        }
        if (status == 401 || status == 403 || status == 402) {
            throw new DemandPriorChannel.Unavailable(
                    "Сървърът на доставчика не прие лиценза (" + status + ").", false);
        }
        if (status == 429) {
            throw new DemandPriorChannel.Unavailable(
                    "Сървърът на доставчика помоли да се изчака - опитва се пак по-късно.", false);
        }
        // This catches every remaining non-2xx status, such as 500 or 301, after the special cases
        // above.
        if (status < 200 || status >= 300) {
            throw new DemandPriorChannel.Unavailable("Сървърът на доставчика отговори с грешка " + status + ".", false);
        }
        try {
            // A null or whitespace-only body returns null instead of a parse error.
            return (response.body() == null || response.body().isBlank()) ? null
                    : objectMapper.readTree(response.body());
        } catch (IOException e) {
            throw new DemandPriorChannel.Unavailable("Отговорът на сървъра не се разчете.", false);
        }
    }

    /**
     * Missing fields reach here as missing nodes rather than Java null, so the isNumber check
     * turns both missing and non-numeric values into null.
     */
    private static Double number(JsonNode node) {
        return node != null && node.isNumber() ? node.asDouble() : null;
    }
}
