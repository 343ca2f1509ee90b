/*
 * Holds the settings bound under the "ai" prefix, with field defaults used for any key that is not
 * set. Mode defaults to OFF, so the AI features stay disabled until a mode is configured. Nested
 * groups hold the Anthropic credentials and model, the relay connection, and per-model token
 * prices. AiConfig reads the mode, Anthropic settings and timeout from here.
 */
package bg.market.purchase.ai;

import java.util.Locale;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "ai")
public class AiProperties {

    public enum Mode { OFF, ANTHROPIC, RELAY, DEMO, AUTO }

    /**
     * OFF by default, so AiConfig wires the throwing stubs unless another mode is set.
     */
    private Mode mode = Mode.OFF;
    private Anthropic anthropic = new Anthropic();
    private Relay relay = new Relay();
    /**
     * 12_582_912 bytes is 12 × 1024 × 1024, or 12 MiB.
     */
    private int maxImageBytes = 12_582_912;
    /** Максимална дълга страна (px) на снимката. */
    private int maxImageSide = 3200;
    /** Дълга страна (px) на снимката, подавана на AI за разчитане. */
    private int recognitionSide = 1600;
    /** Месечен таван на сканиранията. 0 = без таван. */
    private int monthlyScanLimit = 0;
    /** Прозорец за дедупликация, в минути. */
    private int dedupeMinutes = 30;
    /**
     * Passed to each Anthropic client that AiConfig creates in ANTHROPIC mode.
     */
    private int timeoutSeconds = 120;
    private Prices prices = new Prices();

    /** Цени в $ за милион токена според модела. */
    public static class Prices {
        /**
         * Constructor arguments are input, output, cache-read, in that order. Opus, for example,
         * costs 5.0 for input, 25.0 for output and 0.50 for cache reads per million tokens.
         */
        private ModelPrice opus = new ModelPrice(5.0, 25.0, 0.50);
        private ModelPrice sonnet = new ModelPrice(3.0, 15.0, 0.30);
        private ModelPrice haiku = new ModelPrice(1.0, 5.0, 0.10);
        /**
         * Used for a null model or any model name that does not contain opus, sonnet or haiku. It
         * has the same rates as opus.
         */
        private ModelPrice other = new ModelPrice(5.0, 25.0, 0.50);

        /**
         * Lower-cases with Locale.ROOT so the match does not depend on the server locale, then
         * tests substrings in the order opus, sonnet, haiku. A name containing more than one takes
         * the first match. For example, "Claude-Sonnet-4" becomes "claude-sonnet-4" and returns
         * sonnet, while null becomes "" and returns other.
         */
        public ModelPrice forModel(String model) {
            String m = model == null ? "" : model.toLowerCase(Locale.ROOT);
            if (m.contains("opus")) return opus;
            if (m.contains("sonnet")) return sonnet;
            if (m.contains("haiku")) return haiku;
            return other;
        }

        public ModelPrice getOpus() { return opus; }
        public void setOpus(ModelPrice opus) { this.opus = opus; }
        public ModelPrice getSonnet() { return sonnet; }
        public void setSonnet(ModelPrice sonnet) { this.sonnet = sonnet; }
        public ModelPrice getHaiku() { return haiku; }
        public void setHaiku(ModelPrice haiku) { this.haiku = haiku; }
        public ModelPrice getOther() { return other; }
        public void setOther(ModelPrice other) { this.other = other; }
    }

    public static class ModelPrice {
        private double input;
        private double output;
        private double cacheRead;
        /**
         * The no-argument constructor and setters let property binding fill a price field by
         * field. Any rate that is not supplied stays 0.0.
         */
        public ModelPrice() {}
        public ModelPrice(double input, double output, double cacheRead) {
            this.input = input;
            this.output = output;
            this.cacheRead = cacheRead;
        }
        public double getInput() { return input; }
        public void setInput(double input) { this.input = input; }
        public double getOutput() { return output; }
        public void setOutput(double output) { this.output = output; }
        public double getCacheRead() { return cacheRead; }
        public void setCacheRead(double cacheRead) { this.cacheRead = cacheRead; }
    }

    public static class Anthropic {
        /**
         * The key is empty by default; AiConfig passes it unchanged to the Anthropic clients.
         */
        private String apiKey = "";
        private String model = "claude-opus-5";
        public String getApiKey() { return apiKey; }
        public void setApiKey(String apiKey) { this.apiKey = apiKey; }
        public String getModel() { return model; }
        public void setModel(String model) { this.model = model; }
    }

    /**
     * All relay settings default to empty strings rather than null.
     */
    public static class Relay {
        private String url = "";
        private String licenseKey = "";
        private String installationId = "";
        private String settingsFile = "";
        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public String getLicenseKey() { return licenseKey; }
        public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
        public String getInstallationId() { return installationId; }
        public void setInstallationId(String installationId) { this.installationId = installationId; }
        public String getSettingsFile() { return settingsFile; }
        public void setSettingsFile(String settingsFile) { this.settingsFile = settingsFile; }
    }

    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode; }
    public Anthropic getAnthropic() { return anthropic; }
    public void setAnthropic(Anthropic anthropic) { this.anthropic = anthropic; }
    public Relay getRelay() { return relay; }
    public void setRelay(Relay relay) { this.relay = relay; }
    public int getMaxImageBytes() { return maxImageBytes; }
    public void setMaxImageBytes(int maxImageBytes) { this.maxImageBytes = maxImageBytes; }
    public int getRecognitionSide() { return recognitionSide; }
    public void setRecognitionSide(int recognitionSide) { this.recognitionSide = recognitionSide; }
    public int getMaxImageSide() { return maxImageSide; }
    public void setMaxImageSide(int maxImageSide) { this.maxImageSide = maxImageSide; }
    public Prices getPrices() { return prices; }
    public void setPrices(Prices prices) { this.prices = prices; }
    public int getMonthlyScanLimit() { return monthlyScanLimit; }
    public void setMonthlyScanLimit(int monthlyScanLimit) { this.monthlyScanLimit = monthlyScanLimit; }
    public int getDedupeMinutes() { return dedupeMinutes; }
    public void setDedupeMinutes(int dedupeMinutes) { this.dedupeMinutes = dedupeMinutes; }
    public int getTimeoutSeconds() { return timeoutSeconds; }
    public void setTimeoutSeconds(int timeoutSeconds) { this.timeoutSeconds = timeoutSeconds; }
}
