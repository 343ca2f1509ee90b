package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Auto-min switch, scoped to everything, a group or an article.
 *
 * <p>The id is derived from scope+scopeKey, so saving the same scope
 * again overwrites instead of colliding on insert.
 */
@Replicated("auto_min_switch")
@Entity
@Table(name = "auto_min_switches")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AutoMinSwitch {

    /** One row answering for everything. */
    public static final String ALL = "ALL";
    public static final String GROUP = "GROUP";
    public static final String ARTICLE = "ARTICLE";

    /** scopeKey of the ALL row. */
    public static final String EVERYTHING = "*";

    @Id
    private UUID id;

    /** ALL / GROUP / ARTICLE */
    @Column(name = "scope", nullable = false, length = 10)
    private String scope;

    /** "*" for ALL, group id or article id otherwise. */
    @Column(name = "scope_key", nullable = false)
    private String scopeKey;

    @Column(name = "enabled", nullable = false)
    private boolean enabled;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    /** Deterministic id: switches cannot collide on (scope, scopeKey). */
    public static UUID idFor(String scope, String scopeKey) {
        // A name-based UUID: the same scope and scopeKey always give the same id. Changing the
        // prefix, the separator or the case of the inputs gives new ids, so existing rows would no
        // longer be overwritten.
        return UUID.nameUUIDFromBytes(
                ("auto-min-switch|" + scope + "|" + scopeKey).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @PrePersist
    @PreUpdate
    void touch() {
        // An id already set is kept, so changing scope or scopeKey later does not move the row to
        // a new id.
        if (id == null) {
            id = idFor(scope, scopeKey);
        }
        // Overwritten on every insert and update, so any value the caller set is discarded.
        updatedAt = Instant.now();
    }
}
