/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

/**
 * How long the relay itself may take: for a visual check (growing with the pages) and for one reading.
 * The caller waits at least this long.
 */
public final class PageCheckTimes {

    private PageCheckTimes() {
    }

    /** The relay's budget for a visual check of this many pages, in seconds. */
    public static int relaySeconds(int pages) {
        return 90 + 45 * Math.max(1, pages);
    }

    /** The relay's budget for reading one picture, in seconds. */
    public static int relayReadingSeconds() {
        return 150;
    }
}
