/*
 * Sends a purchase-miss context as a JSON POST to the AI relay and turns the reply into an
 * Explanation. The HTTP status is mapped to an AiException whose second argument is the retryable
 * flag. Connection data comes from RelaySettings on every call, so a changed settings file takes
 * effect without rebuilding this object. The per-request timeout comes from AiProperties, while
 * the connect timeout is fixed when the client is built.
 */
package bg.market.purchase.ai;

import bg.market.ai.AiException;
import bg.market.ai.ExplainedMisses;
import bg.market.ai.MissExplainer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link MissExplainer}, който изпраща разбора към AI релето по HTTP и
 * превръща кодовете на отговора в {@link AiException}.
 */
public class RelayMissExplainer implements MissExplainer {

    private final AiProperties properties;
    private final RelaySettings settings;
    private final ObjectMapper objectMapper;
    /**
     * One HttpClient is built per instance with a fixed 10-second connect timeout; the
     * whole-request timeout is set separately for each call in explain.
     */
    private final HttpClient http;

    public RelayMissExplainer(AiProperties properties, ObjectMapper objectMapper) {
        // The settings are built from the relay section of the same properties, so any settings
        // file named there is read lazily when a value is first asked for.
        this(properties, new RelaySettings(properties.getRelay()), objectMapper);
    }

    public RelayMissExplainer(AiProperties properties, RelaySettings settings, ObjectMapper objectMapper) {
        this.properties  = properties;
        this.settings    = settings;
        this.objectMapper = objectMapper;
        this.http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    }

    public String provider() {
        return "RELAY";
    }

    /**
     * This needs only a non-blank URL and license key; installationId is sent with every request
     * but can be empty here.
     */
    @Override
    public boolean configured() {
        return settings.configured();
    }

    public String model() {
        return "през AI релето";
    }

    @Override
    public Explanation explain(MissContext context) {
        // This fails before any network call, as non-retryable, when the URL or key is missing.
        if (!configured()) {
            throw new AiException(
                "Няма лиценз за AI - разборът е без предположения на AI.", false);
        }

        // LinkedHashMap keeps the JSON keys in insertion order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("installationId", settings.installationId());
        body.put("place",          context.place());
        body.put("lines",          context.lines());
        body.put("notes",          context.notes());
        body.put("calendar",       context.calendar());

        try {
            // settings is read again here for URL, key and installation id, so a reloaded file
            // applies to this call. The URL has trailing slashes stripped, so a server value
            // ending in "//" still joins as ".../v1/forecast-misses".
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(settings.url() + "/v1/forecast-misses"))
                .timeout(Duration.ofSeconds(properties.getTimeoutSeconds()))
                .header("Content-Type",    "application/json")
                .header("Accept",          "application/json")
                .header("X-License-Key",    settings.licenseKey())
                .header("X-Installation-Id", settings.installationId())
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                .build();

            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());

            // Order matters: the specific 4xx codes are checked before the generic non-2xx
            // fallback. Only 429, 5xx and transport failures are marked retryable.
            int status = response.statusCode();
            if (status == 401 || status == 403) {
                throw new AiException(
                    "Лицензът за AI не е приет от релето - провери лицензния ключ.", false);
            }
            if (status == 402) {
                throw new AiException("Кредитът за AI на лиценза е изчерпан за този период.", false);
            }
            if (status == 429) {
                throw new AiException("Твърде много AI заявки от касата в тази минута - опитва се пак.", true);
            }
            if (status == 404) {
                throw new AiException(
                    "AI релето още не разглежда разбора - доставчикът на софтуера трябва да го обнови.",
                    false);
            }
            if (status >= 500) {
                throw new AiException("AI релето не отговаря в момента (" + status + ") - опитва се пак през следващата нощ.", true);
            }
            // This catches remaining codes such as 400 or a 3xx; this HttpClient does not follow
            // redirects by default.
            if (status < 200 || status >= 300) {
                throw new AiException("AI релето отговори с грешка " + status + ".", false);
            }

            JsonNode json = objectMapper.readTree(response.body());
            // path never returns null. A missing "model" gives null through asText(null), and each
            // token count is null unless the field is a JSON number, so a string "12" gives null.
            ExplainedMisses explained = objectMapper.treeToValue(json.path("explained"), ExplainedMisses.class);
            return new Explanation(
                explained,
                json.path("model").asText(null),
                json.path("inputTokens").isNumber()  ? json.path("inputTokens").asInt()  : null,
                json.path("outputTokens").isNumber() ? json.path("outputTokens").asInt() : null,
                json.path("cacheReadTokens").isNumber() ? json.path("cacheReadTokens").asInt() : null);

        } catch (IOException e) {
            // HttpTimeoutException and Jackson's read and write errors are IOExceptions too, so a
            // timeout or an unparsable reply body also ends here as retryable.
            throw new AiException("Няма връзка с AI релето: " + e.getMessage(), true, e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new AiException("Заявката към AI релето беше прекъсната.", true, e);
        }
    }
}
