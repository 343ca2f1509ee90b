/*
 * Maps one row of ai_barcode_searches to a JPA entity; Lombok generates its accessors,
 * constructors and builder.
 */
package bg.market.purchase.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One AI product lookup by barcode: who searched, which provider and
 * model answered, the tokens it used, and the results as JSON.
 * {@code found} is the number of results found.
 */
@Entity
@Table(name = "ai_barcode_searches")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AiBarcodeSearch {

    @Id
    @GeneratedValue
    private UUID id;

    /**
     * No lifecycle callback in this class fills this in, so it has to be set before persisting.
     * updatable = false keeps it out of later UPDATE statements.
     */
    @Column(name = "searched_at", nullable = false, updatable = false)
    private Instant searchedAt;

    @Column(name = "searched_by")
    private String searchedBy;

    @Column(name = "query", nullable = false, length = 500)
    private String query;

    @Column(name = "brand")
    private String brand;

    @Column(name = "provider", length = 20)
    private String provider;

    @Column(name = "model", length = 100)
    private String model;

    /**
     * Boxed Integer, like the other token counts, so a count that was never set is stored as NULL
     * rather than 0.
     */
    @Column(name = "input_tokens")
    private Integer inputTokens;

    @Column(name = "output_tokens")
    private Integer outputTokens;

    @Column(name = "cache_read_tokens")
    private Integer cacheReadTokens;

    /**
     * Primitive int, so a builder or setter that never assigns it stores 0.
     */
    @Column(name = "found", nullable = false)
    private int found;

    /**
     * TEXT column, so the JSON is not capped at a fixed length.
     */
    @Column(name = "result_json", columnDefinition = "TEXT")
    private String resultJson;

    @Column(name = "error", length = 1000)
    private String error;
}
