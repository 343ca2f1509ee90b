/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

/** Looks up the barcode of a product by its name (and brand, which may be null). */
public interface BarcodeFinder {

    String provider();

    boolean configured();

    String model();

    /** Throws {@link AiException} on failure. */
    Search find(String query, String brand);

    /** One search; {@code found}, the model and the token counts may be null. */
    record Search(FoundBarcodes found, String model, Integer inputTokens, Integer outputTokens,
                  Integer cacheReadTokens) {
    }
}
