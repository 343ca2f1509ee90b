/*
 * Maps one line of a purchase invoice to the purchase_invoice_lines table. It holds the article,
 * quantity, price without VAT, VAT rate, price-change data, origin data, the incoming-control
 * record and the stock batch link. It is the owning side of the link to its invoice, so its
 * purchaseInvoice field decides the foreign key. A unique constraint on client_request_id lets at
 * most one line be stored per client key, so a second insert with the same key fails. addedAt is
 * filled on insert and gives the order of the invoice's line list.
 */
package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Един ред на PurchaseInvoice: стоката, партидата, цената без ДДС, данните от входящия контрол и партидата в
 * склада, създадена при приключване.
 */
@Replicated("purchase_invoice_line")
@Entity
@Table(name = "purchase_invoice_lines", uniqueConstraints = @UniqueConstraint(
        name = "uq_purchase_invoice_lines_client_request", columnNames = "client_request_id"))
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class PurchaseInvoiceLine {

    /**
     * Generated on persist, so it is null before the first save.
     */
    @Id @GeneratedValue
    private UUID id;

    /**
     * Required and not null, so a line put into an invoice's list without this field set cannot be
     * inserted. It is lazy, so the invoice is fetched only when it is first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "purchase_invoice_id", nullable = false)
    private PurchaseInvoice purchaseInvoice;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    @Column(name = "article_name")
    private String articleName;

    @Column(name = "batch_number", length = 100)
    private String batchNumber;

    /**
     * Three decimals allow fractional quantities such as 1.250, up to 9 integer digits.
     */
    @Column(name = "quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal quantity;

    /**
     * Two decimals, without VAT, and not null.
     */
    @Column(name = "unit_price_excl_vat", nullable = false, precision = 12, scale = 2)
    private BigDecimal unitPriceExclVat;

    /**
     * Precision 5 and scale 2 allow values up to 999.99, such as 20.00 for a twenty percent rate.
     */
    @Column(name = "vat_percent", nullable = false, precision = 5, scale = 2)
    private BigDecimal vatPercent;

    /** Цената се различава от регистрираната и е обновена в артикула. */
    @Column(name = "price_changed", nullable = false)
    private boolean priceChanged;

    /**
     * Nullable, and it can stay empty when the price did not change.
     */
    @Column(name = "previous_purchase_price", precision = 12, scale = 2)
    private BigDecimal previousPurchasePrice;

    @Column(name = "expiry_date")
    private LocalDate expiryDate;

    @Column(name = "producer_name")
    private String producerName;

    @Column(name = "producer_location")
    private String producerLocation;

    @Column(name = "country_of_origin")
    private String countryOfOrigin;

    // Входящ контрол (приемно-предавателен протокол).

    @Column(name = "supplier_lot", length = 100)
    private String supplierLot;

    /**
     * Precision 4 and scale 1 hold values from -999.9 to 999.9, such as 4.5.
     */
    @Column(name = "received_temperature", precision = 4, scale = 1)
    private BigDecimal receivedTemperature;

    /**
     * The wrapper type can hold null as well as true and false, so a check that was not recorded
     * is kept apart from a failed one; the same holds for labelOk.
     */
    @Column(name = "packaging_ok")
    private Boolean packagingOk;

    @Column(name = "label_ok")
    private Boolean labelOk;

    @Column(name = "accompanying_document")
    private String accompanyingDocument;

    @Column(name = "control_note", length = 500)
    private String controlNote;

    @Column(name = "accepted_by")
    private String acceptedBy;

    @Column(name = "accepted_at")
    private Instant acceptedAt;

    /** Партидата в склада, създадена при приключване. */
    @Column(name = "inventory_batch_id")
    private UUID inventoryBatchId;

    /** Ключът на заявката от клиента - един ред на ключ. */
    @Column(name = "client_request_id")
    private UUID clientRequestId;

    /**
     * Not null and filled by onCreate when unset. It sets where the line falls in the invoice's
     * line list.
     */
    @Column(name = "added_at", nullable = false)
    private Instant addedAt;

    /**
     * Runs before the insert, and keeps an addedAt the caller already set.
     */
    @PrePersist
    void onCreate() {
        if (addedAt == null) addedAt = Instant.now();
    }
}
