package bg.market.purchase.config;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;
import java.util.function.Supplier;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * purchase-service's own identity for inter-service calls that must not
 * carry the caller's token or have none to carry.
 *
 * <p>The token has a fixed service id, the role WAREHOUSE and a username
 * ending in -service. It is short-lived, signed with the shared JWT secret
 * and cached until shortly before expiry.
 */
@Component
public class ServiceCallToken {

    static final UUID SERVICE_ID =
            UUID.fromString("00000000-0000-0000-0000-0000000000f4");

    /**
     * 300 s is 5 minutes.
     */
    private static final long LIFETIME_SECONDS = 300;

    /**
     * Per-thread flag: inside an {@link #asService} bracket, calls without
     * a live HTTP request act as the service identity.
     */
    private static final ThreadLocal<Boolean> AS_SERVICE = new ThreadLocal<>();

    /**
     * Runs {@code work} with the service-identity flag raised, restoring
     * the previous state afterwards.
     */
    public static <T> T asService(Supplier<T> work) {
        // The previous value is saved so nested brackets work: leaving an inner asService keeps
        // the outer flag raised.
        Boolean prev = AS_SERVICE.get();
        AS_SERVICE.set(Boolean.TRUE);
        try {
            return work.get();
        } finally {
            if (prev == null) {
                // The entry is removed rather than set to null, so a pooled thread keeps no
                // leftover entry after the outermost bracket.
                AS_SERVICE.remove();
            } else {
                AS_SERVICE.set(prev);
            }
        }
    }

    /**
     * Whether the current thread is inside an {@link #asService} bracket.
     */
    public static boolean active() {
        // An unset flag counts as false.
        return Boolean.TRUE.equals(AS_SERVICE.get());
    }

    private final SecretKey key;
    private String token;
    private Instant validUntil = Instant.EPOCH;

    public ServiceCallToken(@Value("${jwt.secret}") String secret) {
        // Keys.hmacShaKeyFor rejects keys under 256 bits. A secret shorter than 32 UTF-8 bytes
        // makes bean creation fail at startup.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Current bearer header value, minting a fresh 5-minute token when
     * the cached one is within 30 seconds of expiry.
     */
    public synchronized String bearer() {
        // Example: a token minted at t expires at t+300 s and is replaced from t+270 s on, so
        // every returned token has at least 30 s left. A null token forces the first mint.
        if (token == null || Instant.now().isAfter(validUntil.minusSeconds(30))) {
            Instant now = Instant.now();
            Instant exp = now.plusSeconds(LIFETIME_SECONDS);
            // bearer() is synchronized, so concurrent callers never mint in parallel and token and
            // validUntil always change together.
            token = Jwts.builder()
                    .subject(SERVICE_ID.toString())
                    .claim("username", "purchase-service")
                    .claim("fullName", "Доставки")
                    .claim("role", "WAREHOUSE")
                    .issuedAt(Date.from(now))
                    .expiration(Date.from(exp))
                    .signWith(key)
                    .compact();
            validUntil = exp;
        }
        return "Bearer " + token;
    }
}
