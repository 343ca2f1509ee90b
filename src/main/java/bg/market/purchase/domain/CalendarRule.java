package bg.market.purchase.domain;

import bg.market.purchase.ordering.DayRule;
import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A stored special-day rule of the shop calendar; {@link #toRule()} gives the
 * {@link DayRule} the forecast works with. The fields mean what the fields of
 * the same name in {@link DayRule} mean; {@code effect} is LEARN or FIXED.
 */
@Replicated("calendar_rule")
@Entity
@Table(name = "calendar_rules")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CalendarRule {

    @Id
    private UUID id;

    /** PAYDAY, PENSION, SCHOOL or OWN. */
    @Column(name = "kind", length = 20)
    private String kind;

    @Column(name = "name", length = 120)
    private String name;

    /** One of {@link DayRule#WHEN_TYPES}. */
    @Column(name = "when_type", length = 20)
    private String whenType;

    @Column(name = "day_of_month", nullable = false)
    private int dayOfMonth;

    @Column(name = "month", nullable = false)
    private int month;

    @Column(name = "end_day", nullable = false)
    private int endDay;

    @Column(name = "bank_days", nullable = false)
    private int bankDays;

    @Column(name = "from_day")
    private LocalDate fromDay;

    @Column(name = "to_day")
    private LocalDate toDay;

    /** A Weekdays mask. */
    @Column(name = "weekdays", nullable = false)
    private int weekdays;

    @Column(name = "easter_from", nullable = false)
    private int easterFrom;

    @Column(name = "easter_to", nullable = false)
    private int easterTo;

    /** NONE, PREVIOUS_WORKING or NEXT_WORKING. */
    @Column(name = "shift", length = 20)
    private String shift;

    @Column(name = "before_days", nullable = false)
    private int beforeDays;

    @Column(name = "after_days", nullable = false)
    private int afterDays;

    /** ALL, GROUP or ARTICLE. */
    @Column(name = "scope", length = 20)
    private String scope;

    @Column(name = "scope_key")
    private String scopeKey;

    /** LEARN or FIXED. */
    @Column(name = "effect", length = 20)
    private String effect;

    @Column(name = "factor", precision = 12, scale = 3)
    private BigDecimal factor;

    @Column(name = "learn_key", length = 60)
    private String learnKey;

    @Builder.Default
    @Column(name = "active", nullable = false)
    private boolean active = true;

    @Column(name = "source", length = 500)
    private String source;

    /** The rule came with the program, not from a user. */
    @Column(name = "seeded", nullable = false)
    private boolean seeded;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    /** Deterministic id for a key. */
    public static UUID idFor(String key) {
        return UUID.nameUUIDFromBytes(("calendar-rule|" + key)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The rule the forecast works with: learns unless FIXED; the factor is 1 when unset. */
    public DayRule toRule() {
        return new DayRule(id, kind, name, whenType, dayOfMonth, month, endDay, bankDays,
                fromDay, toDay, weekdays, easterFrom, easterTo, shift, beforeDays, afterDays,
                scope, scopeKey, !"FIXED".equals(effect),
                factor == null ? 1.0 : factor.doubleValue(), learnKey);
    }

    @PrePersist
    @PreUpdate
    void touch() {
        updatedAt = Instant.now();
    }
}
