/*
 * Builds the three AI beans (miss explainer, barcode finder, invoice recognizer) from
 * AiProperties, choosing each implementation once at startup by the configured mode. ANTHROPIC
 * creates direct clients from the API key, model and timeout. RELAY uses the relay clients, DEMO
 * the demo ones, and OFF anonymous stubs that report themselves unconfigured and throw AiException
 * when used. AUTO differs per bean: the explainer always uses the relay, while the barcode finder
 * and invoice recognizer wrap a relay client in an Auto wrapper that falls back to demo.
 */
package bg.market.purchase.ai;

import bg.market.ai.AiException;
import bg.market.ai.AnthropicBarcodeFinder;
import bg.market.ai.AnthropicInvoiceRecognizer;
import bg.market.ai.AnthropicMissExplainer;
import bg.market.ai.BarcodeFinder;
import bg.market.ai.DemoBarcodeFinder;
import bg.market.ai.DemoInvoiceRecognizer;
import bg.market.ai.DemoMissExplainer;
import bg.market.ai.InvoiceRecognizer;
import bg.market.ai.MissExplainer;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Избира реализацията според {@code ai.mode}: anthropic, relay, auto, demo или off.
 */
@Configuration
@EnableConfigurationProperties(AiProperties.class)
public class AiConfig {

    @Bean
    public MissExplainer missExplainer(AiProperties properties, ObjectMapper objectMapper) {
        // The relay explainer is created in every mode, even though only RELAY and AUTO return it.
        var relay = new RelayMissExplainer(properties, objectMapper);
        // This switch expression has no default branch, so a new Mode constant will not compile
        // until every bean here handles it.
        return switch (properties.getMode()) {
            case ANTHROPIC -> new AnthropicMissExplainer(properties.getAnthropic().getApiKey(),
                    properties.getAnthropic().getModel(), properties.getTimeoutSeconds());
            // При AUTO обясненията винаги минават през релето.
            case RELAY, AUTO -> relay;
            case DEMO -> new DemoMissExplainer();
            // The OFF stub still returns a bean, so callers can check configured() (false) or
            // provider() ("OFF") instead of facing a missing dependency.
            case OFF -> new MissExplainer() {
                @Override public String provider() { return "OFF"; }
                @Override public boolean configured() { return false; }
                @Override public String model() { return null; }
                @Override public Explanation explain(MissContext context) {
                    throw new AiException("AI е изключен (ai.mode=off).", false);
                }
            };
        };
    }

    @Bean
    public BarcodeFinder barcodeFinder(AiProperties properties, ObjectMapper objectMapper) {
        return switch (properties.getMode()) {
            case ANTHROPIC -> new AnthropicBarcodeFinder(properties.getAnthropic().getApiKey(),
                    properties.getAnthropic().getModel(), properties.getTimeoutSeconds());
            case RELAY -> new RelayBarcodeFinder(properties, objectMapper);
            // AUTO — релето, ако е настроено, иначе демо.
            case AUTO -> new AutoBarcodeFinder(new RelayBarcodeFinder(properties, objectMapper));
            case DEMO -> new DemoBarcodeFinder();
            case OFF -> new BarcodeFinder() {
                @Override public String provider() { return "OFF"; }
                @Override public boolean configured() { return false; }
                @Override public String model() { return null; }
                @Override public Search find(String query, String brand) {
                    throw new AiException(
                            "AI модулът е изключен (ai.mode=off). Включи го с ключ за Claude или лиценз за AI релето.",
                            false);
                }
            };
        };
    }

    @Bean
    public InvoiceRecognizer invoiceRecognizer(AiProperties properties, ObjectMapper objectMapper) {
        return switch (properties.getMode()) {
            case ANTHROPIC -> new AnthropicInvoiceRecognizer(properties.getAnthropic().getApiKey(),
                    properties.getAnthropic().getModel(), properties.getTimeoutSeconds());
            case RELAY -> new RelayInvoiceRecognizer(properties, objectMapper);
            // AUTO — релето, ако е настроено, иначе демо.
            case AUTO -> new AutoInvoiceRecognizer(new RelayInvoiceRecognizer(properties, objectMapper));
            case DEMO -> new DemoInvoiceRecognizer();
            case OFF -> new InvoiceRecognizer() {
                @Override public String provider() { return "OFF"; }
                @Override public boolean configured() { return false; }
                @Override public String model() { return null; }
                @Override public Recognition recognize(byte[] image, String mediaType) {
                    throw new AiException(
                            "AI модулът е изключен (ai.mode=off). Включи го с ключ за Claude или лиценз за AI релето.",
                            false);
                }
            };
        };
    }
}
