/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

/** A reading, search or explanation that failed; transient failures may succeed when tried again. */
public class AiException extends RuntimeException {

    private final boolean transientFailure;

    public AiException(String message, boolean transientFailure) {
        super(message);
        this.transientFailure = transientFailure;
    }

    public AiException(String message, boolean transientFailure, Throwable cause) {
        super(message, cause);
        this.transientFailure = transientFailure;
    }

    public boolean isTransientFailure() {
        return transientFailure;
    }
}
