/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

import java.util.List;

/** Reads an invoice picture (and, where supported, checks several pages together). */
public interface InvoiceRecognizer {

    /** "DEMO", "RELAY", "ANTHROPIC", "OFF", ... */
    String provider();

    boolean configured();

    String model();

    /** Reads one picture; throws {@link AiException} on failure. */
    Recognition recognize(byte[] image, String mediaType);

    /** Checks whether the pages are one paper and in what order; not every reader can. */
    default PagesRecognition recognizePages(List<PageImage> pages) {
        throw new AiException("Визуалната проверка на страници не се поддържа от " + provider() + ".", false);
    }

    /** One reading; the model and the token counts may be null. */
    record Recognition(RecognizedInvoice invoice, String model, Integer inputTokens, Integer outputTokens,
                       Integer cacheReadTokens) {
    }

    /** One page picture of a multi-page check. */
    record PageImage(byte[] image, String mediaType) {
    }

    /** The answer of a page check; {@code pages} may be null (no answer). */
    record PagesRecognition(RecognizedPages pages, String model, Integer inputTokens, Integer outputTokens,
                            Integer cacheReadTokens) {
    }
}
