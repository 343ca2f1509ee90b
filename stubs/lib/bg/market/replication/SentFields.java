/*
 * Stand-in for the maker's replication core (bg.market.replication), which is not in this repository.
 */
package bg.market.replication;

import java.util.Set;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/** The top-level JSON keys that the current {@link KeepsUnsent} request body sent (an explicit null counts). */
public final class SentFields {

    static final String ATTRIBUTE = SentFields.class.getName();

    private SentFields() {
    }

    /** The keys of the current request's {@code @KeepsUnsent} body, or null when none was read. */
    @SuppressWarnings("unchecked")
    public static Set<String> current() {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        if (request == null) return null;
        return (Set<String>) request.getAttribute(ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
    }

    /** Whether {@code key} was sent; a null set means everything was sent. */
    public static boolean sent(Set<String> sent, String key) {
        return sent == null || sent.contains(key);
    }

    static void remember(Set<String> keys) {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        if (request != null) request.setAttribute(ATTRIBUTE, keys, RequestAttributes.SCOPE_REQUEST);
    }
}
