/*
 * Manages staff with monthly salaries, the store's expenses and a monthly profit-and-loss report.
 * Every expense is stored with its month as the first day of that month, and salaryStatus,
 * salaryRemaining, list and monthlyResult all query by that key. Expenses come either from create,
 * marked MANUAL, or from recordFromWithdrawal, marked CASH_WITHDRAWAL. For the second kind, update
 * and delete refuse to change the amount or date or to remove the row. monthlyResult merges the
 * sales summary from SalesServiceClient with purchase invoices, expenses and cash movements for
 * one month in the store's zone, and collects explanatory notes along the way.
 */
package bg.market.purchase.service;

import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.domain.CashDeposit;
import bg.market.purchase.domain.CashWithdrawal;
import bg.market.purchase.domain.CashWithdrawalCategory;
import bg.market.purchase.domain.Employee;
import bg.market.purchase.domain.Expense;
import bg.market.purchase.domain.ExpenseCategory;
import bg.market.purchase.domain.ExpenseSource;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.dto.ExpenseDtos.CategoryTotal;
import bg.market.purchase.dto.ExpenseDtos.EmployeeRequest;
import bg.market.purchase.dto.ExpenseDtos.EmployeeResponse;
import bg.market.purchase.dto.ExpenseDtos.ExpenseRequest;
import bg.market.purchase.dto.ExpenseDtos.ExpenseResponse;
import bg.market.purchase.dto.ExpenseDtos.MonthlyResult;
import bg.market.purchase.dto.ExpenseDtos.SalaryStatus;
import bg.market.purchase.dto.ExpenseDtos.SupplierTotal;
import bg.market.purchase.dto.ExpenseDtos.UpdateExpenseRequest;
import bg.market.purchase.repository.CashDepositRepository;
import bg.market.purchase.repository.CashWithdrawalRepository;
import bg.market.purchase.repository.EmployeeRepository;
import bg.market.purchase.repository.ExpenseRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Сервиз за ръчните разходи, заплатите/бонусите и месечния резултат (P&amp;L). */
@Service
public class ExpenseService {

    /** Периодите се смятат в местното време на магазина. */
    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");

    /**
     * Repositories and the sales client are injected once through the constructor and never
     * reassigned, so the service holds no per-call state.
     */
    private final EmployeeRepository employeeRepository;
    private final ExpenseRepository expenseRepository;
    private final CashWithdrawalRepository cashWithdrawalRepository;
    private final CashDepositRepository cashDepositRepository;
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;
    private final SalesServiceClient salesServiceClient;

    public ExpenseService(EmployeeRepository employeeRepository,
                          ExpenseRepository expenseRepository,
                          CashWithdrawalRepository cashWithdrawalRepository,
                          CashDepositRepository cashDepositRepository,
                          PurchaseInvoiceRepository purchaseInvoiceRepository,
                          SalesServiceClient salesServiceClient) {
        this.employeeRepository = employeeRepository;
        this.expenseRepository = expenseRepository;
        this.cashWithdrawalRepository = cashWithdrawalRepository;
        this.cashDepositRepository = cashDepositRepository;
        this.purchaseInvoiceRepository = purchaseInvoiceRepository;
        this.salesServiceClient = salesServiceClient;
    }

    // ---------------------------------------------------------------- Служители

    @Transactional
    public EmployeeResponse createEmployee(EmployeeRequest request) {
        // Salary is rounded to two decimals with HALF_UP, so 1200.005 becomes 1200.01. A null
        // active flag means the new employee is active. A blank note is stored as null through
        // clip.
        Employee employee = Employee.builder()
                .userId(request.userId())
                .fullName(request.fullName().trim())
                .monthlySalary(request.monthlySalary().setScale(2, RoundingMode.HALF_UP))
                .active(request.active() == null || request.active())
                .note(clip(request.note()))
                .build();
        return toResponse(employeeRepository.save(employee));
    }

    /**
     * Delegates with a null sent-field set. Whether userId and note are then written is decided by
     * SentFields.sent.
     */
    @Transactional
    public EmployeeResponse updateEmployee(UUID id, EmployeeRequest request) {
        return updateEmployee(id, request, null);
    }

    @Transactional
    public EmployeeResponse updateEmployee(UUID id, EmployeeRequest request,
                                           Set<String> sent) {
        // Throws NoSuchElementException before any field is touched if the id is unknown.
        Employee employee = findEmployee(id);
        // userId and note are written only when SentFields reports them as sent. This lets a
        // caller leave them untouched, or clear them on purpose by sending a null value.
        if (SentFields.sent(sent, "userId")) {
            employee.setUserId(request.userId());
        }
        // fullName and monthlySalary are always overwritten and are dereferenced without a null
        // check, so the request must carry both.
        employee.setFullName(request.fullName().trim());
        employee.setMonthlySalary(request.monthlySalary().setScale(2, RoundingMode.HALF_UP));
        // A null active flag keeps the current state instead of resetting it. Use
        // deactivateEmployee to switch someone off.
        if (request.active() != null) {
            employee.setActive(request.active());
        }
        if (SentFields.sent(sent, "note")) {
            employee.setNote(clip(request.note()));
        }
        return toResponse(employeeRepository.save(employee));
    }

    /**
     * Only flips the active flag; the employee and their past expenses stay in place for reports.
     */
    @Transactional
    public EmployeeResponse deactivateEmployee(UUID id) {
        Employee employee = findEmployee(id);
        employee.setActive(false);
        return toResponse(employeeRepository.save(employee));
    }

    /**
     * Both queries return employees ordered by full name; activeOnly picks the repository method
     * that filters on the active flag.
     */
    @Transactional(readOnly = true)
    public List<EmployeeResponse> listEmployees(boolean activeOnly) {
        List<Employee> list = activeOnly
                ? employeeRepository.findByActiveTrueOrderByFullNameAsc()
                : employeeRepository.findAllByOrderByFullNameAsc();
        return list.stream().map(this::toResponse).collect(Collectors.toList());
    }

    /** Заплатите по служители за месеца: платено vs дължимо. */
    @Transactional(readOnly = true)
    public List<SalaryStatus> salaryStatus(YearMonth month) {
        // Loads the whole month's expenses once. Each employee's totals are then filtered in
        // memory rather than queried per employee.
        LocalDate first = month.atDay(1);
        List<Expense> monthExpenses = expenseRepository.findByMonthOrderBySpentOnAscCreatedAtAsc(first);

        List<SalaryStatus> result = new ArrayList<>();
        // Iterates all employees, inactive included, so that someone deactivated mid-month still
        // appears if they were paid.
        for (Employee employee : employeeRepository.findAllByOrderByFullNameAsc()) {
            // Matches on employee id and category. For example, two SALARY rows of 600 and 400
            // give paid = 1000, and BONUS rows are summed separately.
            BigDecimal paid = sum(monthExpenses, e -> employee.getId().equals(e.getEmployeeId())
                    && e.getCategory() == ExpenseCategory.SALARY);
            BigDecimal bonuses = sum(monthExpenses, e -> employee.getId().equals(e.getEmployeeId())
                    && e.getCategory() == ExpenseCategory.BONUS);
            // Неактивен служител без плащания този месец се пропуска.
            if (!employee.isActive() && paid.signum() == 0 && bonuses.signum() == 0) {
                continue;
            }
            // The remaining amount is salary minus paid, floored at zero. Salary 1500 with 1800
            // paid gives 0, never -300.
            result.add(new SalaryStatus(
                    employee.getId(),
                    employee.getFullName(),
                    employee.getMonthlySalary(),
                    paid,
                    employee.getMonthlySalary().subtract(paid).max(BigDecimal.ZERO),
                    bonuses,
                    employee.isActive()));
        }
        return result;
    }

    /** Остатъкът от заплатата на служителя за месеца; не пада под 0. */
    @Transactional(readOnly = true)
    public BigDecimal salaryRemaining(UUID employeeId, YearMonth month) {
        // Looks the employee up first, so an unknown id fails with NoSuchElementException even for
        // a month with no payments.
        Employee employee = findEmployee(employeeId);
        // Only SALARY rows for this employee and month count; bonuses do not reduce the remaining
        // salary.
        BigDecimal paid = expenseRepository
                .findByMonthAndEmployeeIdAndCategory(month.atDay(1), employeeId, ExpenseCategory.SALARY)
                .stream()
                .map(Expense::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Same floor as in salaryStatus: an overpaid month reports 0 remaining.
        return employee.getMonthlySalary().subtract(paid).max(BigDecimal.ZERO);
    }

    /**
     * Public so callers that build expenses from cash withdrawals can resolve the employee the
     * same way; throws NoSuchElementException with the id when the employee is missing.
     */
    public Employee findEmployee(UUID id) {
        return employeeRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Служителят не е намерен: " + id));
    }

    // ----------------------------------------------------------------- Разходи

    @Transactional
    public ExpenseResponse create(ExpenseRequest request, String createdBy) {
        // A given employeeId must exist, otherwise findEmployee throws. A null id leaves the
        // expense unattached.
        Employee employee = request.employeeId() == null ? null : findEmployee(request.employeeId());
        // SALARY and BONUS require an employee, because salaryStatus and salaryRemaining attribute
        // those rows by employee id.
        if ((request.category() == ExpenseCategory.SALARY || request.category() == ExpenseCategory.BONUS)
                && employee == null) {
            throw new IllegalArgumentException("Заплата или бонус се записва за конкретен служител.");
        }

        // The month key is derived from spentOn, so 2024-03-17 would be stored under 2024-03-01.
        // The amount is rounded to two decimals, and a missing VAT rate becomes 0. The employee
        // name is copied onto the row, so later renames of the employee do not change it.
        Expense expense = Expense.builder()
                .month(request.spentOn().withDayOfMonth(1))
                .spentOn(request.spentOn())
                .category(request.category())
                .description(clip(request.description()))
                .amount(request.amount().setScale(2, RoundingMode.HALF_UP))
                .vatPercent(request.vatPercent() == null ? BigDecimal.ZERO : request.vatPercent())
                .employeeId(employee == null ? null : employee.getId())
                .employeeName(employee == null ? null : employee.getFullName())
                .source(ExpenseSource.MANUAL)
                .createdBy(createdBy)
                .build();
        return toResponse(expenseRepository.save(expense));
    }

    /**
     * Записва разхода, изведен от касово изплащане. Датата, сумата и описанието идват
     * от касовата операция.
     */
    @Transactional
    public Expense recordFromWithdrawal(CashWithdrawal withdrawal, ExpenseCategory category,
                                        Employee employee, String approvedBy) {
        // The day is taken in the store zone, so a withdrawal late in the evening UTC can land on
        // the next local day. A missing performedAt falls back to the current instant.
        LocalDate day = LocalDate.ofInstant(
                withdrawal.getPerformedAt() == null ? Instant.now() : withdrawal.getPerformedAt(),
                STORE_ZONE);
        // Amount, reason and performer come straight from the withdrawal and are not rounded or
        // clipped here. VAT is fixed at 0, and the withdrawal id is kept to link the two records.
        Expense expense = Expense.builder()
                .month(day.withDayOfMonth(1))
                .spentOn(day)
                .category(category)
                .description(withdrawal.getReason())
                .amount(withdrawal.getAmount())
                .vatPercent(BigDecimal.ZERO)
                .employeeId(employee == null ? null : employee.getId())
                .employeeName(employee == null ? null : employee.getFullName())
                .cashWithdrawalId(withdrawal.getId())
                .source(ExpenseSource.CASH_WITHDRAWAL)
                .createdBy(withdrawal.getPerformedBy())
                .approvedBy(approvedBy)
                .build();
        // Returns the saved entity rather than a response, so the caller can keep working with it
        // inside the same transaction.
        return expenseRepository.save(expense);
    }

    /**
     * Delegates with a null sent-field set, which skips the filtering below: every non-null field
     * in the request is applied.
     */
    @Transactional
    public ExpenseResponse update(UUID id, UpdateExpenseRequest request) {
        return update(id, request, null);
    }

    @Transactional
    public ExpenseResponse update(UUID id, UpdateExpenseRequest request,
                                  Set<String> sent) {
        // Loads the expense first, so an unknown id fails before any validation.
        Expense expense = findExpense(id);
        // With a sent-field set, every field not listed is replaced by null in a new request. From
        // then on, null uniformly means leave unchanged.
        if (sent != null) { // Обновяват се само изпратените полета.
            request = new UpdateExpenseRequest(
                    SentFields.sent(sent, "category") ? request.category() : null,
                    SentFields.sent(sent, "description") ? request.description() : null,
                    SentFields.sent(sent, "amount") ? request.amount() : null,
                    SentFields.sent(sent, "vatPercent") ? request.vatPercent() : null,
                    SentFields.sent(sent, "spentOn") ? request.spentOn() : null);
        }
        // The employee check uses the stored employee id, because update cannot change which
        // employee an expense belongs to.
        if (request.category() != null) {
            // Заплата/бонус изисква разходът да е на служител.
            if ((request.category() == ExpenseCategory.SALARY || request.category() == ExpenseCategory.BONUS)
                    && expense.getEmployeeId() == null) {
                throw new IllegalArgumentException("Заплата или бонус се записва за конкретен служител.");
            }
            expense.setCategory(request.category());
        }
        if (request.description() != null) {
            expense.setDescription(clip(request.description()));
        }
        if (request.vatPercent() != null) {
            expense.setVatPercent(request.vatPercent());
        }
        // Amount and date are locked for withdrawal-derived expenses, because they mirror the cash
        // operation. Category, description and VAT rate stay editable.
        if (request.amount() != null) {
            if (expense.getSource() == ExpenseSource.CASH_WITHDRAWAL) {
                throw new IllegalStateException(
                        "Сумата е от касата и се променя само там - тук може да се смени видът, описанието и ДДС.");
            }
            expense.setAmount(request.amount().setScale(2, RoundingMode.HALF_UP));
        }
        // Changing the date also moves the month key. Without updating both, the expense would
        // keep showing in its old month's report.
        if (request.spentOn() != null) {
            if (expense.getSource() == ExpenseSource.CASH_WITHDRAWAL) {
                throw new IllegalStateException(
                        "Датата е на извеждането от касата и не се променя.");
            }
            expense.setSpentOn(request.spentOn());
            expense.setMonth(request.spentOn().withDayOfMonth(1));
        }
        return toResponse(expenseRepository.save(expense));
    }

    /**
     * Removing a withdrawal-derived expense would leave the cash movement without its matching
     * expense, so only MANUAL rows may be deleted.
     */
    @Transactional
    public void delete(UUID id) {
        Expense expense = findExpense(id);
        if (expense.getSource() == ExpenseSource.CASH_WITHDRAWAL) {
            throw new IllegalStateException(
                    "Този разход е пари, изведени от касата - не може да се изтрие, само да се преименува.");
        }
        expenseRepository.delete(expense);
    }

    /**
     * Expenses of the month ordered by spentOn, then by creation time, each with VAT split out
     * through toResponse.
     */
    @Transactional(readOnly = true)
    public List<ExpenseResponse> list(YearMonth month) {
        return expenseRepository.findByMonthOrderBySpentOnAscCreatedAtAsc(month.atDay(1))
                .stream().map(this::toResponse).collect(Collectors.toList());
    }

    /**
     * Private counterpart of findEmployee, used by update and delete.
     */
    private Expense findExpense(UUID id) {
        return expenseRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Разходът не е намерен: " + id));
    }

    // -------------------------------------------------------- Месечен резултат

    /** Агрегация по доставчик за справката. */
    private static final class SupplierAcc {
        /**
         * Identity of the supplier. The name is taken from the first invoice seen for that
         * supplier id.
         */
        final UUID supplierId;
        final String supplierName;
        /**
         * Counts of invoices and of invoices still PENDING for this supplier within the month.
         */
        int deliveries;
        int pending;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal vat = BigDecimal.ZERO;

        SupplierAcc(UUID supplierId, String supplierName) {
            this.supplierId = supplierId;
            this.supplierName = supplierName;
        }
    }

    /** Агрегация по вид на разходите. */
    private static final class CategoryAcc {
        /**
         * One accumulator per category present in the month's expenses. Categories with no rows
         * produce no entry.
         */
        final ExpenseCategory category;
        int lines;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal vat = BigDecimal.ZERO;

        CategoryAcc(ExpenseCategory category) {
            this.category = category;
        }
    }

    /**
     * Sums every payment entry whose method string matches exactly, such as "CASH". A null list or
     * a null amount counts as zero.
     */
    private static BigDecimal paymentOf(SalesServiceClient.SummaryView sales, String method) {
        if (sales.byPayment() == null) {
            return BigDecimal.ZERO;
        }
        return sales.byPayment().stream()
                .filter(p -> method.equals(p.method()))
                .map(p -> nz(p.amount()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** ДДС-ът, вграден в сума с включен ДДС при дадена ставка: сума × ставка ÷ (100 + ставка). */
    static BigDecimal vatIn(BigDecimal amount, BigDecimal ratePercent) {
        // A null amount, a null rate, or a zero or negative rate all yield 0 VAT.
        if (amount == null || ratePercent == null || ratePercent.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // For example, 120.00 at 20% gives 120 × 20 / 120 = 20.00. The result is rounded to two
        // decimals.
        return amount.multiply(ratePercent)
                .divide(BigDecimal.valueOf(100).add(ratePercent), 2, RoundingMode.HALF_UP);
    }

    /**
     * Profit as a percentage of base with one decimal. Profit 25 on base 200 gives 12.5; a zero or
     * null base gives 0 instead of a division error.
     */
    private static BigDecimal margin(BigDecimal profit, BigDecimal base) {
        return base == null || base.signum() == 0
                ? BigDecimal.ZERO
                : profit.multiply(BigDecimal.valueOf(100))
                .divide(base, 1, RoundingMode.HALF_UP);
    }

    /** Месечната справка: продажби, доставки, разходи, печалба, ДДС и каса. */
    @Transactional(readOnly = true)
    public MonthlyResult monthlyResult(YearMonth month) {
        // first and last are the calendar bounds sent to the sales service as ISO dates, for
        // example 2024-02-01 and 2024-02-29.
        LocalDate first = month.atDay(1);
        LocalDate last = month.atEndOfMonth();
        // from and to are the local-midnight instants that open this month and the next, in the
        // store zone. The invoice query uses them as a half-open range.
        Instant from = first.atStartOfDay(STORE_ZONE).toInstant();
        Instant to = last.plusDays(1).atStartOfDay(STORE_ZONE).toInstant();

        // Notes collect every caveat about incomplete data. They are returned with the report in
        // the order they were added.
        List<String> notes = new ArrayList<>();

        // ---- 1. Приходи и разход на стоките — от продажбите
        boolean salesAvailable = true;
        SalesServiceClient.SummaryView sales;
        // Any RuntimeException from the sales client is treated as the sales being unavailable;
        // the report is still produced.
        try {
            sales = salesServiceClient.summary(first.toString(), last.toString());
        } catch (RuntimeException unavailable) {
            // При недостъпни продажби справката продължава с нули и бележка защо.
            salesAvailable = false;
            sales = new SalesServiceClient.SummaryView(0, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0, 0, List.of());
            notes.add("Продажбите не можаха да се прочетат от касата - оборотът, себестойността "
                    + "и начисленият ДДС са нули.");
        }
        // Missing sales figures are read as zero so that the arithmetic below never meets a null.
        BigDecimal revenue = nz(sales.revenue());
        BigDecimal outputVat = nz(sales.outputVat());
        // When the service omits the net revenue, it is derived as gross minus output VAT. For
        // example, 1200 - 200 gives 1000.
        BigDecimal revenueExclVat = sales.revenueExclVat() == null
                ? revenue.subtract(outputVat) : sales.revenueExclVat();
        BigDecimal cogs = nz(sales.cost());
        // Gross profit is net revenue minus cost of goods sold, both without VAT.
        BigDecimal grossProfit = revenueExclVat.subtract(cogs);

        // These counts come from the sales summary and only produce notes; they do not change any
        // total.
        if (sales.linesWithoutCost() > 0) {
            notes.add(sales.linesWithoutCost()
                    + " продадени реда нямат записана себестойност - оценени са по днешна доставна цена.");
        }
        if (sales.linesWithoutVat() > 0) {
            notes.add(sales.linesWithoutVat()
                    + " продадени реда нямат записана ставка ДДС - взета е текущата на артикула.");
        }

        // Приходите по начин на плащане.
        BigDecimal cashSales = paymentOf(sales, "CASH");
        // Only cash sales feed the cash balance below. Card and voucher totals are reported alone.
        BigDecimal cardSales = paymentOf(sales, "CARD");
        BigDecimal voucherSales = paymentOf(sales, "VOUCHER");

        // ---- 2. Доставки, създадени през месеца
        List<PurchaseInvoice> invoices = purchaseInvoiceRepository
                .findByCreatedAtGreaterThanEqualAndCreatedAtLessThanOrderByCreatedAtAsc(from, to);
        // LinkedHashMap keeps suppliers in the order their first invoice was created, before they
        // are sorted by amount.
        Map<UUID, SupplierAcc> suppliers = new LinkedHashMap<>();
        BigDecimal deliveriesInclVat = BigDecimal.ZERO;
        BigDecimal deliveriesVat = BigDecimal.ZERO;
        int pending = 0;
        int withoutLines = 0;
        // Invoices are selected by creation time, not by delivery date, so an invoice created this
        // month counts here whatever it covers.
        for (PurchaseInvoice invoice : invoices) {
            SupplierAcc acc = suppliers.computeIfAbsent(invoice.getSupplierId(),
                    k -> new SupplierAcc(invoice.getSupplierId(), invoice.getSupplierName()));
            acc.deliveries++;

            BigDecimal incl;
            BigDecimal vat = BigDecimal.ZERO;
            // With lines, the value is rebuilt from unit price × quantity plus VAT per line. The
            // invoice's own amount is then ignored.
            if (invoice.getLines() != null && !invoice.getLines().isEmpty()) {
                BigDecimal excl = BigDecimal.ZERO;
                for (PurchaseInvoiceLine line : invoice.getLines()) {
                    // A line at 10.00 × 3 with 20% VAT gives net 30, VAT 6.00 and gross 36.00.
                    // Each line's VAT is rounded to two decimals before it is summed.
                    BigDecimal lineExcl = nz(line.getUnitPriceExclVat()).multiply(nz(line.getQuantity()));
                    excl = excl.add(lineExcl);
                    vat = vat.add(lineExcl.multiply(nz(line.getVatPercent()))
                            .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
                }
                // The net sum is rounded once at the end, then the already rounded VAT is added,
                // giving the gross value of the delivery.
                incl = excl.setScale(2, RoundingMode.HALF_UP).add(vat);
            } else {
                // Без редове: взима се сумата на доставката, ДДС остава 0.
                incl = nz(invoice.getAmount());
                withoutLines++;
            }
            // The same gross value and VAT go into the supplier's row and into the month totals,
            // so the supplier rows add up to the totals.
            acc.amount = acc.amount.add(incl);
            acc.vat = acc.vat.add(vat);
            deliveriesInclVat = deliveriesInclVat.add(incl);
            deliveriesVat = deliveriesVat.add(vat);

            // PENDING invoices are still counted in full; they only add to the pending counters
            // and trigger a note.
            if (invoice.getStatus() == PurchaseInvoiceStatus.PENDING) {
                acc.pending++;
                pending++;
            }
        }
        if (pending > 0) {
            notes.add(pending + " доставки още не са приключени - стойността и ДДС по тях са по "
                    + "въведените досега редове.");
        }
        if (withoutLines > 0) {
            notes.add(withoutLines + " доставки нямат въведени редове - взета е изведената от касата "
                    + "сума, ДДС по тях не е известен.");
        }

        // Suppliers are listed from the largest gross delivery value to the smallest.
        List<SupplierTotal> bySupplier = suppliers.values().stream()
                .map(a -> new SupplierTotal(a.supplierId, a.supplierName, a.deliveries,
                        a.amount, a.vat, a.pending))
                .sorted(Comparator.comparing(SupplierTotal::amount).reversed())
                .collect(Collectors.toList());

        // ---- 3. Разходите + заплати/бонуси
        List<Expense> expenses = expenseRepository.findByMonthOrderBySpentOnAscCreatedAtAsc(first);
        // EnumMap keeps categories in enum order until the sort by amount below.
        Map<ExpenseCategory, CategoryAcc> categories = new EnumMap<>(ExpenseCategory.class);
        BigDecimal expensesInclVat = BigDecimal.ZERO;
        BigDecimal expensesVat = BigDecimal.ZERO;
        for (Expense e : expenses) {
            // Expense amounts are treated as VAT-inclusive, so their VAT is extracted with vatIn.
            // Deliveries, by contrast, add VAT on top of net prices.
            CategoryAcc acc = categories.computeIfAbsent(e.getCategory(), CategoryAcc::new);
            BigDecimal vat = vatIn(e.getAmount(), e.getVatPercent());
            acc.lines++;
            acc.amount = acc.amount.add(e.getAmount());
            acc.vat = acc.vat.add(vat);
            expensesInclVat = expensesInclVat.add(e.getAmount());
            expensesVat = expensesVat.add(vat);
        }
        List<CategoryTotal> byCategory = categories.values().stream()
                .map(a -> new CategoryTotal(a.category, a.category.label(), a.lines,
                        a.amount, a.vat, a.amount.subtract(a.vat)))
                .sorted(Comparator.comparing(CategoryTotal::amount).reversed())
                .collect(Collectors.toList());

        // Salary and bonus totals are the category sums, which include withdrawal-derived rows as
        // well as manual ones.
        BigDecimal salaries = categories.containsKey(ExpenseCategory.SALARY)
                ? categories.get(ExpenseCategory.SALARY).amount : BigDecimal.ZERO;
        BigDecimal bonuses = categories.containsKey(ExpenseCategory.BONUS)
                ? categories.get(ExpenseCategory.BONUS).amount : BigDecimal.ZERO;

        // ---- 4. Печалба и ДДС за внасяне
        BigDecimal expensesExclVat = expensesInclVat.subtract(expensesVat);
        // Net profit subtracts expenses without VAT from gross profit. For example, gross 1000
        // minus net expenses 300 gives 700.
        BigDecimal netProfit = grossProfit.subtract(expensesExclVat);

        // Данъчен кредит = ДДС по доставките + ДДС по разходите.
        BigDecimal inputVat = deliveriesVat.add(expensesVat);
        // VAT due is output VAT minus input VAT. For example, 200 - 150 = 50 to pay, while 200 -
        // 250 = -50 only adds a note.
        BigDecimal vatDue = outputVat.subtract(inputVat);
        if (vatDue.signum() < 0) {
            notes.add("Отрицателен ДДС за месеца означава ДДС за възстановяване (или пренасяне), не за внасяне.");
        }

        // ---- 5. Касата на магазина
        BigDecimal deposits = cashDepositRepository.findByPerformedAtBetweenOrderByPerformedAtAsc(from, to)
                .stream().map(CashDeposit::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Withdrawals are split into three buckets by category: invoice payments, salaries
        // together with bonuses, and everything else.
        BigDecimal outDeliveries = BigDecimal.ZERO;
        BigDecimal outSalaries = BigDecimal.ZERO;
        BigDecimal outOther = BigDecimal.ZERO;
        for (CashWithdrawal w : cashWithdrawalRepository.findByPerformedAtBetweenOrderByPerformedAtAsc(from, to)) {
            if (w.getCategory() == CashWithdrawalCategory.INVOICE_PAYMENT) {
                outDeliveries = outDeliveries.add(w.getAmount());
            } else if (w.getCategory() == CashWithdrawalCategory.SALARY
                    || w.getCategory() == CashWithdrawalCategory.BONUS) {
                outSalaries = outSalaries.add(w.getAmount());
            } else {
                outOther = outOther.add(w.getAmount());
            }
        }
        // The cash balance is cash sales plus deposits minus every withdrawal. Card and voucher
        // sales do not enter the register.
        BigDecimal cashBalance = cashSales.add(deposits)
                .subtract(outDeliveries).subtract(outSalaries).subtract(outOther);

        // The constructor is positional, so the order of these arguments must match MonthlyResult
        // exactly. salaryStatus runs a second query for the month's expenses.
        return new MonthlyResult(
                month.toString(), first, last, salesAvailable,
                sales.bills(), revenue, outputVat, revenueExclVat, cogs, grossProfit,
                margin(grossProfit, revenueExclVat),
                sales.linesWithoutCost(), sales.linesWithoutVat(),
                invoices.size(), pending, deliveriesInclVat, deliveriesVat,
                deliveriesInclVat.subtract(deliveriesVat), bySupplier,
                expensesInclVat, expensesVat, expensesExclVat, byCategory,
                expenses.stream().map(this::toResponse).collect(Collectors.toList()),
                salaries, bonuses, salaryStatus(month),
                netProfit, margin(netProfit, revenueExclVat),
                inputVat, vatDue,
                cashSales, cardSales, voucherSales,
                deposits, outDeliveries, outSalaries, outOther, cashBalance,
                notes);
    }

    // ---------------------------------------------------------------- Помощни

    private static BigDecimal sum(List<Expense> expenses, Predicate<Expense> filter) {
        // Sums the amounts that pass the filter, starting from zero, so an empty match yields 0.
        return expenses.stream().filter(filter).map(Expense::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Replaces null with zero so that optional figures can be added without checks.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * Blank or null input becomes null, so empty text is never stored.
     */
    private static String clip(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim();
        // Trimmed text longer than 255 characters is cut to 255; for example, 300 characters keep
        // the first 255.
        return trimmed.length() > 255 ? trimmed.substring(0, 255) : trimmed;
    }

    /**
     * Maps an employee to its response one field at a time, with no computed values.
     */
    private EmployeeResponse toResponse(Employee e) {
        return new EmployeeResponse(e.getId(), e.getUserId(), e.getFullName(),
                e.getMonthlySalary(), e.isActive(), e.getNote(), e.getCreatedAt());
    }

    /**
     * Package-private, so it can be used beyond this class's own methods. The category label and
     * the VAT split are computed on each call.
     */
    ExpenseResponse toResponse(Expense e) {
        // The VAT shown is extracted from the inclusive amount, and the net amount is the amount
        // minus that VAT. For example, 120 at 20% gives 20 and 100.
        BigDecimal vat = vatIn(e.getAmount(), e.getVatPercent());
        return new ExpenseResponse(
                e.getId(), e.getMonth(), e.getSpentOn(),
                e.getCategory(), e.getCategory().label(), e.getDescription(),
                e.getAmount(), e.getVatPercent(), vat, e.getAmount().subtract(vat),
                e.getEmployeeId(), e.getEmployeeName(), e.getCashWithdrawalId(),
                e.getSource(), e.getCreatedBy(), e.getCreatedAt(), e.getApprovedBy());
    }
}
