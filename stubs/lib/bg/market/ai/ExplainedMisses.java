/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

import java.util.List;

/** The explainer's opinion: a cause per miss line and the patterns it noticed across them. */
public record ExplainedMisses(List<Cause> causes, List<Pattern> patterns) {

    /** The cause of the line with this key; {@code confidence} is «висока», «средна» or «ниска». */
    public record Cause(String key, String cause, String confidence) {
    }

    /**
     * A pattern that could become a rule: {@code from}/{@code to} are ISO dates, {@code keys} the comma-separated
     * line keys, {@code when} contains «ГОДИНА» for a yearly pattern, {@code scope} e.g. «артикул», «група».
     */
    public record Pattern(String name, String from, String to, String when, String keys, String scope,
                          String evidence) {
    }
}
