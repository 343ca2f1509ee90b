/*
 * Sends invoice images to a remote relay over HTTP and turns its JSON replies into recognition
 * results, plus a license status line for display. recognize posts one base64-encoded image to
 * /v1/invoice-scan, and recognizePages posts an ordered list of pages to /v1/invoice-scan-pages.
 * Both refuse at once when the settings are not configured, send the license key and installation
 * id as headers, and map HTTP statuses to AiException with a boolean flag. That flag is true for
 * 5xx, connection failures and interruption, and false for license, quota and other client errors.
 * Request timeouts come from readingWaitSeconds or pagesWaitSeconds unless a test duration was
 * passed in. model() queries /v1/license and caches its text for one minute per url and key pair.
 */
package bg.market.purchase.ai;

import bg.market.ai.AiException;
import bg.market.ai.InvoiceRecognizer;
import bg.market.ai.PageCheckTimes;
import bg.market.ai.RecognizedInvoice;
import bg.market.ai.RecognizedPages;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Чете фактурата през <b>AI релето</b>.
 */
public class RelayInvoiceRecognizer implements InvoiceRecognizer {

    /** <b>Най-много страници</b> за една визуална проверка през релето. */
    public static final int MAX_PAGES = 10;

    private final AiProperties properties;
    private final RelaySettings settings;
    private final ObjectMapper objectMapper;
    private final HttpClient http;

    /** Таймаут само за тестове; при null чакането се изчислява. */
    private final Duration waitForTest;

    /** Кеш за текста, върнат от model(). */
    private volatile String cachedStatus;
    /**
     * Holds the url, a space and the license key that cachedStatus was built for, so changing
     * either setting makes the cache miss before the minute is up.
     */
    private volatile String cachedFor;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis() when cachedStatus was stored.
     */
    private volatile long cachedAt;

    public RelayInvoiceRecognizer(AiProperties properties, ObjectMapper objectMapper) {
        // Builds the relay settings from the relay section of the given properties.
        this(properties, new RelaySettings(properties.getRelay()), objectMapper);
    }

    public RelayInvoiceRecognizer(AiProperties properties, RelaySettings settings, ObjectMapper objectMapper) {
        this(properties, settings, objectMapper, null);
    }

    /**
     * Package-private so tests can force a short request timeout; a null waitForTest lets the wait
     * helpers compute it.
     */
    RelayInvoiceRecognizer(AiProperties properties, RelaySettings settings, ObjectMapper objectMapper, Duration waitForTest) {
        this.properties = properties;
        this.settings = settings;
        this.objectMapper = objectMapper;
        // One client is shared by all three endpoints, and its 10-second limit covers only
        // connecting; each request sets its own response timeout.
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        this.waitForTest = waitForTest;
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
        // Without settings it returns fixed text and makes no network call.
        if (!configured()) return "през AI релето";
        long now = System.currentTimeMillis();
        String cached = cachedStatus;
        String key = settings.url() + " " + settings.licenseKey();
        // Cache hit rule, for example: a status stored at t=0 is returned for a call at t=59,999
        // ms, but a call at t=60,000 ms, or with a different url or key, fetches again.
        if (cached != null && key.equals(cachedFor) && now - cachedAt < 60_000L) return cached;

        String status;
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(settings.url() + "/v1/license"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/json")
                    .header("X-License-Key", settings.licenseKey())
                    .header("X-Installation-Id", settings.installationId())
                    .GET()
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                JsonNode json = objectMapper.readTree(response.body());
                // A missing or zero monthlyQuota drops the usage part. A missing active field
                // counts as true, so no stopped suffix is added.
                int quota = json.path("monthlyQuota").asInt(0);
                status = json.path("model").asText("")
                        + " през AI релето · лиценз "
                        + json.path("name").asText("?")
                        + (json.path("active").asBoolean(true) ? "" : " (спрян)")
                        + (quota > 0 ? " · " + json.path("usedThisMonth").asLong(0)
                        + " от " + quota + " този месец" : "");
            } else {
                // Any status other than 200 is reported by number in the text instead of being
                // thrown, so model() does not throw for relay errors.
                status = "през AI релето (лицензът не е приет: " + response.statusCode() + ")";
            }
        } catch (IOException e) {
            // Also covers request timeouts and a body that is not valid JSON, since Jackson's
            // parse errors are IOExceptions.
            status = "през AI релето (не отговаря)";
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            status = "през AI релето";
        }
        // Error texts are cached too, so an unreachable relay is asked again at most once a minute
        // for the same url and key.
        cachedStatus = status;
        cachedFor = key;
        cachedAt = now;
        return status;
    }

    @Override
    public Recognition recognize(byte[] image, String mediaType) {
        if (!configured()) {
            // Not retryable; the message points to the settings screen when the settings came from
            // the agent, and to the ai.relay properties otherwise.
            throw new AiException(settings.fromAgent()
                    ? "Няма въведен лиценз - въведи лицензния ключ в Настройки → Лиценз и сървър."
                    : "AI релето не е настроено: липсва адрес или лицензен ключ (ai.relay.*).", false);
        }
        // A LinkedHashMap keeps the JSON fields in insertion order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("installationId", settings.installationId());
        body.put("mediaType", mediaType);
        body.put("imageBase64", Base64.getEncoder().encodeToString(image));

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(settings.url() + "/v1/invoice-scan"))
                    .timeout(waitForTest != null ? waitForTest : Duration.ofSeconds(readingWaitSeconds()))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("X-License-Key", settings.licenseKey())
                    .header("X-Installation-Id", settings.installationId())
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            // Specific statuses are tested before the broad ranges. Moving the 5xx or non-2xx
            // checks first would hide the license and quota messages.
            if (status == 401 || status == 403) {
                throw new AiException("Лицензът за AI не е приет от релето - провери лицензния ключ.", false);
            }
            if (status == 402 || status == 429) {
                throw new AiException("Лимитът на лиценза за AI е изчерпан за този период.", false);
            }
            // Server errors carry true, unlike the license, quota and other client errors above.
            if (status >= 500) {
                throw new AiException("AI релето не отговаря в момента ("
                        + status + ") - опитай по-късно.", true);
            }
            // Catches the remaining non-2xx codes, such as 400, 404, or 3xx, since the client
            // keeps its default of not following redirects.
            if (status < 200 || status >= 300) {
                throw new AiException("AI релето отговори с грешка " + status + ".", false);
            }
            JsonNode json = objectMapper.readTree(response.body());
            RecognizedInvoice invoice = objectMapper.treeToValue(json.path("invoice"), RecognizedInvoice.class);
            // A missing model gives null. Each token count is null unless the field is a JSON
            // number, so absent or string values never become 0.
            return new Recognition(invoice, json.path("model").asText(null),
                    json.path("inputTokens").isNumber() ? json.path("inputTokens").asInt() : null,
                    json.path("outputTokens").isNumber() ? json.path("outputTokens").asInt() : null,
                    json.path("cacheReadTokens").isNumber() ? json.path("cacheReadTokens").asInt() : null);
        } catch (HttpConnectTimeoutException e) {
            throw new AiException("Няма връзка с AI релето: " + e.getMessage(), true, e);
        } catch (HttpTimeoutException e) {
            // A response timeout after the request was sent becomes RelayTimeoutException, whose
            // message warns that the relay may still finish and charge for the reading. The
            // seconds shown match the wait that was used.
            throw new RelayTimeoutException("AI релето не отговори за "
                    + (waitForTest != null ? waitForTest.toSeconds() : readingWaitSeconds())
                    + " секунди. Може още да довършва четенето - ако успее, то се плаща, но отговорът му не стига до касата.", e);
        } catch (IOException e) {
            throw new AiException("Няма връзка с AI релето: " + e.getMessage(), true, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Restores the interrupt flag before wrapping the interruption with the true flag.
            throw new AiException("Заявката към AI релето беше прекъсната.", true, e);
        }
    }

    @Override
    public PagesRecognition recognizePages(List<PageImage> pages) {
        if (!configured()) {
            throw new AiException(settings.fromAgent()
                    ? "Няма въведен лиценз - въведи лицензния ключ в Настройки → Лиценз и сървър."
                    : "AI релето не е настроено: липсва адрес или лицензен ключ (ai.relay.*).", false);
        }
        // Pages keep their list order in the body. An empty list still sends an empty pages array,
        // and the wait is then computed as for one page.
        List<Map<String, Object>> pictures = new ArrayList<>();
        for (PageImage page : pages) {
            Map<String, Object> picture = new LinkedHashMap<>();
            picture.put("mediaType", page.mediaType());
            picture.put("imageBase64", Base64.getEncoder().encodeToString(page.image()));
            pictures.add(picture);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("installationId", settings.installationId());
        body.put("pages", pictures);

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(settings.url() + "/v1/invoice-scan-pages"))
                    .timeout(waitForTest != null ? waitForTest : Duration.ofSeconds(pagesWaitSeconds(pages.size())))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("X-License-Key", settings.licenseKey())
                    .header("X-Installation-Id", settings.installationId())
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            // A 404 is read as a relay that lacks the page-check endpoint, so it is checked before
            // the generic client-error branch.
            if (status == 404) {
                throw new AiException("AI релето още не може да сверява страници - нужна е по-нова версия на релето.", false);
            }
            if (status == 401 || status == 403) {
                throw new AiException("Лицензът за AI не е приет от релето - провери лицензния ключ.", false);
            }
            if (status == 402 || status == 429) {
                // Same quota statuses as single reading, but the message says the limit does not
                // cover this check.
                throw new AiException("Лимитът на лиценза за AI не стига за тази проверка.", false);
            }
            if (status == 413) {
                // A 413 is explained using the page count sent, through pagesTooLarge.
                throw new AiException(pagesTooLarge(pages.size()), false);
            }
            if (status >= 500) {
                throw new AiException("AI релето не отговаря в момента ("
                        + status + ") - опитай по-късно.", true);
            }
            if (status < 200 || status >= 300) {
                throw new AiException("AI релето отговори с грешка " + status + ".", false);
            }
            JsonNode json = objectMapper.readTree(response.body());
            // The relay's pages node is mapped onto RecognizedPages, and the token fields follow
            // the same null-unless-numeric rule as single reading.
            RecognizedPages read = objectMapper.treeToValue(json.path("pages"), RecognizedPages.class);
            return new PagesRecognition(read, json.path("model").asText(null),
                    json.path("inputTokens").isNumber() ? json.path("inputTokens").asInt() : null,
                    json.path("outputTokens").isNumber() ? json.path("outputTokens").asInt() : null,
                    json.path("cacheReadTokens").isNumber() ? json.path("cacheReadTokens").asInt() : null);
        } catch (HttpConnectTimeoutException e) {
            throw new AiException("Няма връзка с AI релето: " + e.getMessage(), true, e);
        } catch (HttpTimeoutException e) {
            throw new RelayTimeoutException("AI релето не отговори за "
                    + (waitForTest != null ? waitForTest.toSeconds() : pagesWaitSeconds(pages.size()))
                    + " секунди. Може още да довършва проверката - ако успее, тя се плаща, но отговорът ѝ не стига до касата.", e);
        } catch (IOException e) {
            throw new AiException("Няма връзка с AI релето: " + e.getMessage(), true, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AiException("Заявката към AI релето беше прекъсната.", true, e);
        }
    }

    /** Чакането при визуалната проверка: расте с броя на страниците. */
    public long pagesWaitSeconds(int pages) {
        // Zero or negative counts are treated as one page. For example, with a 60-second timeout
        // and 3 pages, 180 seconds is compared with PageCheckTimes.relaySeconds(3), and the larger
        // value is used.
        int counting = Math.max(1, pages);
        return Math.max((long) properties.getTimeoutSeconds() * counting,
                PageCheckTimes.relaySeconds(counting));
    }

    /**
     * Чакането при четене на едно изображение. Ръчно вдигнат таймаут се зачита изцяло.
     */
    public long readingWaitSeconds() {
        // Because the larger value wins, a configured timeout above the relay reading time is used
        // as it is, and a lower one is raised to it.
        return Math.max(properties.getTimeoutSeconds(), PageCheckTimes.relayReadingSeconds());
    }

    /** Съобщение при отказ 413: твърде много страници или твърде голяма снимка. */
    static String pagesTooLarge(int pages) {
        // More than MAX_PAGES means the count caused the refusal; otherwise an oversized image is
        // assumed. For example, 12 pages gives the page-limit text, while 10 gives the image-size
        // text. Both say the check was neither done nor charged.
        return pages > MAX_PAGES
                ? "AI релето сверява най-много " + MAX_PAGES + " страници наведнъж, а документът е от "
                + pages + " - визуалната проверка не е направена и не е платена."
                : "AI релето не прие снимките - някоя от тях е над позволения размер. "
                + "Визуалната проверка не е направена и не е платена.";
    }

}
