/*
 * Maps a calendar rule proposal that awaits a person's decision, one row per location and
 * candidate key. Each row holds the proposed rule's fields, the evidence counts, and who decided
 * and when. The id comes from idFor over location and candidate key, so the same candidate
 * proposed again resolves to the same row. clip shortens text to fit a bounded column.
 */
package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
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
 * Предложено правило за календара на прогнозата, което чака решение на човек. {@code kind} е NEW|ON|OFF,
 * {@code status} е PROPOSED|ACCEPTED|DECLINED|WITHDRAWN; {@code ruleId} е id на неактивното CalendarRule, което
 * предложението описва, а полетата от {@code ruleKind} до {@code factor} са неговите.
 *
 * <p>Идентификаторът е детерминиран — {@code nameUUIDFromBytes("forecast-rule-proposal|"+location+"|"+candidateKey)}.
 */
@Replicated("forecast_rule_proposal")
@Entity
@Table(name = "forecast_rule_proposals")
@Getter @Setter @Builder @NoArgsConstructor @AllArgsConstructor
public class ForecastRuleProposal {

    @Id
    private UUID id;
    @Column(name = "location_id", nullable = false)
    private UUID locationId;
    /**
     * The candidate key is one of idFor's inputs, so changing it after saving leaves the id
     * derived from the old key.
     */
    @Column(name = "candidate_key", nullable = false, length = 500)
    private String candidateKey;
    @Column(name = "kind", length = 20)
    private String kind;
    @Column(name = "status", length = 20)
    private String status;
    @Column(name = "rule_id")
    private UUID ruleId;
    @Column(name = "article_id")
    private UUID articleId;
    @Column(name = "name", length = 120)
    private String name;

    // Правилото, което се предлага.
    @Column(name = "rule_kind", length = 20)
    private String ruleKind;
    @Column(name = "when_type", length = 20)
    private String whenType;
    /**
     * month, dayOfMonth and afterDays are primitive ints in non-null columns, so an unused value
     * is stored as 0.
     */
    @Column(name = "month", nullable = false)
    private int month;
    @Column(name = "day_of_month", nullable = false)
    private int dayOfMonth;
    @Column(name = "after_days", nullable = false)
    private int afterDays;
    @Column(name = "from_day")
    private LocalDate fromDay;
    @Column(name = "to_day")
    private LocalDate toDay;
    @Column(name = "shift", length = 20)
    private String shift;
    @Column(name = "scope", length = 20)
    private String scope;
    @Column(name = "scope_key")
    private String scopeKey;
    @Column(name = "effect", length = 20)
    private String effect;
    @Column(name = "factor", precision = 12, scale = 3)
    private BigDecimal factor;

    // Доказателствата.
    @Column(name = "dates", nullable = false)
    private int dates;
    @Column(name = "articles", nullable = false)
    private int articles;
    @Column(name = "years", nullable = false)
    private int years;
    @Column(name = "evidence_text", length = 500)
    private String evidenceText;
    @Column(name = "first_seen_on")
    private LocalDate firstSeenOn;
    @Column(name = "last_seen_on")
    private LocalDate lastSeenOn;
    /**
     * timesSeen, like dates, articles and years, is a non-null int that starts at 0 when the
     * builder leaves it out.
     */
    @Column(name = "times_seen", nullable = false)
    private int timesSeen;
    @Column(name = "computed_at")
    private Instant computedAt;

    /**
     * decidedBy and decidedAt are nullable and stay null until they are set.
     */
    @Column(name = "decided_by")
    private String decidedBy;
    @Column(name = "decided_at")
    private Instant decidedAt;

    /** Детерминираният id за {@code (склад, ключ на кандидата)}. */
    public static UUID idFor(UUID locationId, String candidateKey) {
        // Equal location and candidate key always give the same version 3 name UUID. The key text
        // is used exactly as given, so keys differing only in case or spacing give different ids.
        return UUID.nameUUIDFromBytes(
                ("forecast-rule-proposal|" + locationId + "|" + candidateKey)
                        .getBytes(StandardCharsets.UTF_8));
    }

    /** Изрязва текста до {@code max} знака. */
    public static String clip(String text, int max) {
        // Returns null unchanged, and any text of at most max characters as is. Longer text keeps
        // its first max UTF-16 characters, so with max 5, abcdefg becomes abcde. A negative max on
        // non-null text makes substring throw.
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}
