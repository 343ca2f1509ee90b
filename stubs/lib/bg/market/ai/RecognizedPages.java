/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

import java.util.List;

/**
 * The verdict of a page check: whether the pages are one paper, their order (1-based) and why, plus the
 * whole document's reading, which fills blank header fields.
 */
public record RecognizedPages(Boolean samePaper, List<Integer> order, String reasons, RecognizedInvoice invoice) {
}
