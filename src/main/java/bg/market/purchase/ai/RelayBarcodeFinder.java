/*
 * Implements barcode search by sending the query and brand as JSON to an HTTP relay and mapping
 * its reply to a Search result. Each call first checks that the relay settings are complete. It
 * then POSTs to the relay's barcode-search path with the licence key and installation id in
 * headers. Status codes are translated into AiException messages before the body is read. A single
 * HttpClient is shared by all calls on an instance. The per-request timeout comes from
 * AiProperties, while the connect timeout is fixed at 10 seconds.
 */
package bg.market.purchase.ai;

import bg.market.ai.AiException;
import bg.market.ai.BarcodeFinder;
import bg.market.ai.FoundBarcodes;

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

/** Търсене на баркодове през лицензното AI реле. */
public class RelayBarcodeFinder implements BarcodeFinder {

    private final AiProperties properties;
    private final RelaySettings settings;
    private final ObjectMapper objectMapper;
    private final HttpClient http;

    public RelayBarcodeFinder(AiProperties properties, ObjectMapper objectMapper) {
        // Derives the relay settings from the relay section of the properties; the other
        // constructor accepts ready-made settings.
        this(properties, new RelaySettings(properties.getRelay()), objectMapper);
    }

    public RelayBarcodeFinder(AiProperties properties, RelaySettings settings, ObjectMapper objectMapper) {
        this.properties = properties;
        this.settings = settings;
        this.objectMapper = objectMapper;
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    @Override
    public String provider() {
        return "RELAY";
    }

    @Override
    public boolean configured() {
        return settings.configured();
    }

    @Override
    public String model() {
        return "през AI релето";
    }

    @Override
    public Search find(String query, String brand) {
        // Fails before any network work; the message wording depends on settings.fromAgent().
        if (!configured()) {
            throw new AiException(settings.fromAgent()
                    ? "Няма въведен лиценз - въведи лицензния ключ в Настройки → Лиценз и сървър."
                    : "AI релето не е настроено: липсва адрес или лицензен ключ (ai.relay.*).", false);
        }
        // A LinkedHashMap keeps the JSON keys in insertion order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("installationId", settings.installationId());
        body.put("query", query);
        body.put("brand", brand);

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(settings.url() + "/v1/barcode-search"))
                    .timeout(Duration.ofSeconds(properties.getTimeoutSeconds()))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("X-License-Key", settings.licenseKey())
                    .header("X-Installation-Id", settings.installationId())
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                    .build();

            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            // Specific statuses are checked before the generic ranges, so 401/403, 402/429 and 404
            // get their own messages. The boolean argument of AiException is true only for status
            // 500 and above, I/O failures and interruption.
            if (status == 401 || status == 403) {
                throw new AiException("Лицензът за AI не е приет от релето - провери лицензния ключ.", false);
            }
            if (status == 402 || status == 429) {
                throw new AiException("Лимитът на лиценза за AI е изчерпан за този период.", false);
            }
            if (status == 404) {
                throw new AiException("AI релето още не търси баркодове - доставчикът на софтуера трябва да го обнови.", false);
            }
            if (status >= 500) {
                throw new AiException("AI релето не отговаря в момента (" + status + ") - опитай по-късно.", true);
            }
            if (status < 200 || status >= 300) {
                throw new AiException("AI релето отговори с грешка " + status + ".", false);
            }

            // Missing numeric token fields, or fields that are not numbers, become null rather
            // than 0; a missing model field becomes null through asText(null).
            JsonNode json = objectMapper.readTree(response.body());
            FoundBarcodes found = objectMapper.treeToValue(json.path("found"), FoundBarcodes.class);
            return new Search(found,
                    json.path("model").asText(null),
                    json.path("inputTokens").isNumber() ? json.path("inputTokens").asInt() : null,
                    json.path("outputTokens").isNumber() ? json.path("outputTokens").asInt() : null,
                    json.path("cacheReadTokens").isNumber() ? json.path("cacheReadTokens").asInt() : null);
        } catch (IOException e) {
            // JSON serialization and parsing errors are IOExceptions too, so they surface here
            // with the same connection message.
            throw new AiException("Няма връзка с AI релето: " + e.getMessage(), true, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new AiException("Заявката към AI релето беше прекъсната.", true, e);
        }
    }
}
