/*
 * Identity of the signed-in user, holding a display name and one role.
 */
package bg.market.purchase.security;

import java.util.UUID;

public record AuthenticatedUser(UUID userId, String username, String fullName, UserRole role) {}
