/*
 * Gives AUTO mode an invoice recognizer that picks the relay when it reports itself configured,
 * and the demo recognizer otherwise. Each of provider, model, recognize and recognizePages calls
 * active() again, so one page batch and a later single image may be served by different delegates.
 */
package bg.market.purchase.ai;

import bg.market.ai.DemoInvoiceRecognizer;
import bg.market.ai.InvoiceRecognizer;

import java.util.List;

/** Делегира към AI релето, ако е настроено, иначе към демо режима. */
public class AutoInvoiceRecognizer implements InvoiceRecognizer {

    private final RelayInvoiceRecognizer relay;
    private final InvoiceRecognizer demo;

    public AutoInvoiceRecognizer(RelayInvoiceRecognizer relay) {
        this(relay, new DemoInvoiceRecognizer());
    }

    /**
     * The package-private constructor lets code in this package supply a different fallback
     * instead of the default DemoInvoiceRecognizer.
     */
    AutoInvoiceRecognizer(RelayInvoiceRecognizer relay, InvoiceRecognizer demo) {
        this.relay = relay;
        this.demo = demo;
    }

    private InvoiceRecognizer active() {
        return relay.configured() ? relay : demo;
    }

    @Override public String provider() { return active().provider(); }
    /**
     * Always true, since the fallback can handle requests even when the relay is not configured.
     */
    @Override public boolean configured() { return true; }
    @Override public String model() { return active().model(); }

    @Override
    public Recognition recognize(byte[] image, String mediaType) {
        return active().recognize(image, mediaType);
    }

    @Override
    public PagesRecognition recognizePages(List<PageImage> pages) {
        return active().recognizePages(pages);
    }
}
