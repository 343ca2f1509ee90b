/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

import java.util.List;

/** What a barcode search found: candidate codes and a note. */
public record FoundBarcodes(List<FoundBarcode> candidates, String note) {

    /** One candidate code and where it was seen; {@code certainty} e.g. "doubtful". */
    public record FoundBarcode(String code, String name, String brand, String quantity, String shop, String url,
                               String certainty) {
    }
}
