/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

/**
 * Reads invoice pictures through Anthropic's Messages API. Anthropic cannot be reached from this machine, so this stand-in
 * only knows whether a key is set: every call fails with a non-transient {@link AiException}
 * (the timeout is not used).
 */
public class AnthropicInvoiceRecognizer implements InvoiceRecognizer {

    private final String apiKey;
    private final String model;

    public AnthropicInvoiceRecognizer(String apiKey, String model, int timeoutSeconds) {
        this.apiKey = apiKey;
        this.model = model;
    }

    @Override
    public String provider() {
        return "ANTHROPIC";
    }

    @Override
    public boolean configured() {
        return apiKey != null && !apiKey.isBlank();
    }

    @Override
    public String model() {
        return model;
    }

    @Override
    public Recognition recognize(byte[] image, String mediaType) {
        throw unreachable();
    }

    private AiException unreachable() {
        if (!configured()) {
            return new AiException("Няма ключ за Claude (ai.anthropic.api-key).", false);
        }
        return new AiException("Anthropic не може да бъде достигнат от този сървър (Anthropic cannot be reached from here).",
                false);
    }
}
