/*
 * STAND-IN, not product code. The sign-in service: POST /api/auth/token mints a JWT for the given
 * user and role, signed like config/ServiceCallToken (HMAC key from the shared jwt.secret), with the
 * claims purchase-service's JWT filter reads: sub (user id), username, fullName, role, iat, exp.
 * There are no passwords: it is for local runs and tests only.
 */
package bg.market.stubs;

import bg.market.stubs.StubServer.Req;

import com.fasterxml.jackson.databind.JsonNode;

import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKey;

final class SignInApi {

    static final Set<String> ROLES = Set.of("ADMIN", "CASHIER", "WAREHOUSE", "SHELF_STOCKER");
    static final Duration LIFETIME = Duration.ofHours(12);

    private final SecretKey key;

    SignInApi(SecretKey key) {
        this.key = key;
    }

    void register(StubServer server) {
        server.route("POST", "/api/auth/token", this::token);
    }

    private Object token(Req req) throws Exception {
        JsonNode in = req.json();
        String username = text(in, "username");
        if (username == null) throw StubServer.badRequest("Липсва потребителско име (username).");
        String role = text(in, "role");
        if (role == null || !ROLES.contains(role.toUpperCase(Locale.ROOT))) {
            throw StubServer.badRequest("Непозната роля: " + role + " (ADMIN, CASHIER, WAREHOUSE, SHELF_STOCKER).");
        }
        String fullName = text(in, "fullName");
        String given = text(in, "userId");
        UUID userId;
        if (given == null) {
            userId = userIdOf(username);
        } else {
            userId = Req.uuid(given, "userId");
        }
        return Map.of("token", mint(key, userId, username, fullName == null ? username : fullName,
                role.toUpperCase(Locale.ROOT), Instant.now()));
    }

    /** The stable id of a user who gave none: derived from the user name. */
    static UUID userIdOf(String username) {
        return UUID.nameUUIDFromBytes(("user:" + username).getBytes(StandardCharsets.UTF_8));
    }

    static String mint(SecretKey key, UUID userId, String username, String fullName, String role, Instant now) {
        return Jwts.builder()
                .subject(userId.toString())
                .claim("username", username)
                .claim("fullName", fullName)
                .claim("role", role)
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plus(LIFETIME)))
                .signWith(key)
                .compact();
    }

    private static String text(JsonNode n, String field) {
        JsonNode v = n.path(field);
        if (v.isMissingNode() || v.isNull()) return null;
        String s = v.asText().trim();
        return s.isEmpty() ? null : s;
    }
}
