package bg.market.purchase.dto;

import bg.market.purchase.domain.ExpenseCategory;
import bg.market.purchase.domain.ExpenseSource;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * DTO-та за разходи, служители, заплати и месечен финансов резултат.
 */
public final class ExpenseDtos {

    private ExpenseDtos() {}

    // --- Служител (Заплати) ---

    public record EmployeeRequest(
            @NotBlank @Size(max = 255) String fullName,
            @NotNull @PositiveOrZero BigDecimal monthlySalary,
            // Връзка към потребителска сметка. Nullable.
            UUID userId,
            @Size(max = 255) String note,
            Boolean active
    ) {}

    /**
     * active is a primitive here but a nullable Boolean in EmployeeRequest, so a request may omit
     * it while a response always states it. monthlySalary may be zero on input.
     */
    public record EmployeeResponse(
            UUID id, UUID userId, String fullName, BigDecimal monthlySalary, boolean active,
            String note, Instant createdAt
    ) {}

    /** Заплата на служител: месечна заплата, платено, остатък, бонуси. */
    public record SalaryStatus(
            UUID employeeId, String fullName, BigDecimal monthlySalary,
            BigDecimal paid, BigDecimal remaining, BigDecimal bonuses,
            boolean active
    ) {}

    // --- Разход / бонус ---

    public record ExpenseRequest(
            @NotNull LocalDate spentOn,
            @NotNull ExpenseCategory category,
            @Size(max = 255) String description,
            @NotNull @Positive BigDecimal amount,
            // Процент ДДС за разхода.
            @PositiveOrZero @DecimalMax("100.00") BigDecimal vatPercent,
            // Служителят, за когото е разходът.
            UUID employeeId
    ) {}

    /**
     * Корекция на разход.
     */
    public record UpdateExpenseRequest(
            ExpenseCategory category,
            @Size(max = 255) String description,
            @Positive BigDecimal amount,
            @PositiveOrZero @DecimalMax("100.00") BigDecimal vatPercent,
            // Дата на разхода.
            LocalDate spentOn
    ) {}

    /**
     * Unlike ExpenseRequest, UpdateExpenseRequest has no required field, so an update may carry
     * any subset. The response adds vatAmount and amountExclVat next to amount, and the same three
     * amount columns appear in CategoryTotal.
     */
    public record ExpenseResponse(
            UUID id, LocalDate month, LocalDate spentOn, ExpenseCategory category, String categoryLabel,
            String description, BigDecimal amount,
            BigDecimal vatPercent, BigDecimal vatAmount, BigDecimal amountExclVat,
            UUID employeeId, String employeeName,
            UUID cashWithdrawalId, ExpenseSource source,
            String createdBy, Instant createdAt, String approvedBy
    ) {}

    // --- Консолидиран месечен отчет ---

    /** Разбивка на разходите по категории: брой редове, сума, ДДС, сума без ДДС. */
    public record CategoryTotal(ExpenseCategory category, String label, int lines,
                                BigDecimal amount, BigDecimal vatAmount, BigDecimal amountExclVat) {}

    /** Разбивка на доставките по доставчик за месечния отчет. */
    public record SupplierTotal(UUID supplierId, String supplierName, int deliveries,
                                BigDecimal amount, BigDecimal vatAmount, int pending) {}

    /**
     * Консолидиран месечен финансов резултат: продажби, доставки, разходи, заплати, ДДС и каса.
     */
    public record MonthlyResult(
            String month, LocalDate from, LocalDate to, boolean salesAvailable,
            int bills, BigDecimal revenue, BigDecimal outputVat, BigDecimal revenueExclVat,
            BigDecimal costOfGoodsSold, BigDecimal grossProfit, BigDecimal grossMarginPercent,
            int linesWithoutCost, int linesWithoutVat,
            int deliveries, int deliveriesPending, BigDecimal deliveriesInclVat,
            BigDecimal deliveriesVat, BigDecimal deliveriesExclVat,
            List<SupplierTotal> bySupplier,
            BigDecimal expensesInclVat, BigDecimal expensesVat, BigDecimal expensesExclVat,
            List<CategoryTotal> byCategory, List<ExpenseResponse> expenses,
            BigDecimal salaries, BigDecimal bonuses, List<SalaryStatus> salaryStatus,
            BigDecimal netProfit, BigDecimal netMarginPercent,
            BigDecimal inputVat, BigDecimal vatDue,
            // Продажби по вид плащане.
            BigDecimal cashSales, BigDecimal cardSales, BigDecimal voucherSales,
            // Въведени суми в касата.
            BigDecimal deposits,
            // Изведени суми от касата: за доставки, заплати и други.
            BigDecimal cashOutDeliveries, BigDecimal cashOutSalaries, BigDecimal cashOutOther,
            // Салдо на касата.
            BigDecimal cashBalance,
            // Пояснителни бележки.
            List<String> notes
    ) {}
}
