/*
 * Stores one non-stock expense of a month with its date, category, VAT-inclusive amount and VAT
 * rate, plus where it came from. month and spentOn are separate columns: month groups the expense,
 * and spentOn is the day it was spent. Optional employee and cash-withdrawal links sit beside the
 * ExpenseSource. createdAt is stamped on the first insert when still null and never changes after.
 */
package bg.market.purchase.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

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
 * Извънстоков разход за месеца. {@code month} е първият ден на месеца; сумата е с ДДС.
 * Разход с източник {@link ExpenseSource#CASH_WITHDRAWAL} идва от касово теглене ({@code cashWithdrawalId}).
 */
@Entity
@Table(name = "expenses")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Expense {

    @Id
    @GeneratedValue
    private UUID id;

    /** The first day of the month the expense belongs to. */
    @Column(name = "month", nullable = false)
    private LocalDate month;

    @Column(name = "spent_on", nullable = false)
    private LocalDate spentOn;

    @Enumerated(EnumType.STRING)
    @Column(name = "category", nullable = false, length = 30)
    private ExpenseCategory category;

    @Column(name = "description")
    private String description;

    /** Amount including VAT. */
    @Column(name = "amount", nullable = false, precision = 12, scale = 2)
    private BigDecimal amount;

    /**
     * Precision 5 with scale 2 allows values up to 999.99 with two decimals.
     */
    @Column(name = "vat_percent", nullable = false, precision = 5, scale = 2)
    private BigDecimal vatPercent;

    @Column(name = "employee_id")
    private UUID employeeId;

    @Column(name = "employee_name")
    private String employeeName;

    /**
     * Set when the source is CASH_WITHDRAWAL; the column is nullable, so it may stay null for
     * other sources.
     */
    @Column(name = "cash_withdrawal_id")
    private UUID cashWithdrawalId;

    @Enumerated(EnumType.STRING)
    @Column(name = "source", nullable = false, length = 20)
    private ExpenseSource source;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    /**
     * approvedBy is a nullable column separate from createdBy, so an expense can be saved before
     * anyone approves it.
     */
    @Column(name = "approved_by")
    private String approvedBy;

    @PrePersist
    void onCreate() {
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
