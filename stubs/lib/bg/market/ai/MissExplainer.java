/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

import java.util.List;

/** Gives an opinion on forecast misses the shop could not explain itself. */
public interface MissExplainer {

    String provider();

    boolean configured();

    String model();

    /** Throws {@link AiException} on failure; a transient one may succeed when tried again. */
    Explanation explain(MissContext context);

    /** What the explainer looks at: the place, the miss lines, the day notes and the calendar days. */
    record MissContext(String place, List<MissLine> lines, List<DayNote> notes, List<String> calendar) {
    }

    /**
     * One miss: {@code key} names it in the answer; {@code day} is "Пн 12.03.2025"; {@code neighbours} tells how
     * the other articles of the group did that day.
     */
    record MissLine(String key, String day, String articleName, String group, String unit, double expected,
                    double actual, String text, String neighbours) {
    }

    /** A note the shop wrote about a day. */
    record DayNote(String day, String text) {
    }

    /** The answer; the model and the token counts may be null. */
    record Explanation(ExplainedMisses explained, String model, Integer inputTokens, Integer outputTokens,
                       Integer cacheReadTokens) {
    }
}
