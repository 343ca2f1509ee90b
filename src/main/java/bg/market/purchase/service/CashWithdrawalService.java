package bg.market.purchase.service;

import bg.market.purchase.domain.CashWithdrawal;
import bg.market.purchase.domain.CashWithdrawalCategory;
import bg.market.purchase.domain.Employee;
import bg.market.purchase.domain.ExpenseCategory;
import bg.market.purchase.dto.CashWithdrawalResponse;
import bg.market.purchase.dto.CreateCashWithdrawalRequest;
import bg.market.purchase.dto.CreatePendingInvoiceRequest;
import bg.market.purchase.dto.PurchaseInvoiceResponse;
import bg.market.purchase.repository.CashWithdrawalRepository;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.security.UserRole;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records cash withdrawals from the till.
 *
 * <p>INVOICE_PAYMENT pays a supplier invoice; SALARY and BONUS are paid to one employee;
 * every other category needs a reason and names no supplier. Everything but an invoice
 * payment is also recorded as an expense.
 */
@Service
public class CashWithdrawalService {

    /**
     * Day ranges and the salary month use store time whatever the server's zone is.
     */
    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MM.yyyy");

    private final CashWithdrawalRepository cashWithdrawalRepository;
    private final PurchaseInvoiceService purchaseInvoiceService;
    /**
     * Nullable: without it salary and bonus withdrawals are refused and no expense is
     * recorded.
     */
    private final ExpenseService expenseService;
    /** Above this a non-manager cannot take an OTHER withdrawal. Defaults to 50. */
    private final BigDecimal cashWithdrawalThreshold;
    /** Optional; told about each recorded withdrawal. */
    private ShiftCashNotifier shiftCashNotifier;
    /** Optional check on invoice payments; without it the repository-based duplicate check is used. */
    private DeliveryCashService deliveryCash;

    @Autowired(required = false)
    public void setShiftCashNotifier(ShiftCashNotifier shiftCashNotifier) {
        this.shiftCashNotifier = shiftCashNotifier;
    }

    @Autowired(required = false)
    public void setDeliveryCash(DeliveryCashService deliveryCash) {
        this.deliveryCash = deliveryCash;
    }

    public CashWithdrawalService(CashWithdrawalRepository cashWithdrawalRepository,
            PurchaseInvoiceService purchaseInvoiceService) {
        // Without an expense service, salary and bonus withdrawals are refused, and OTHER
        // withdrawals record no expense.
        this(cashWithdrawalRepository, purchaseInvoiceService, null, new BigDecimal("50"));
    }

    public CashWithdrawalService(CashWithdrawalRepository cashWithdrawalRepository,
            PurchaseInvoiceService purchaseInvoiceService,
            ExpenseService expenseService) {
        this(cashWithdrawalRepository, purchaseInvoiceService, expenseService, new BigDecimal("50"));
    }

    @Autowired
    public CashWithdrawalService(CashWithdrawalRepository cashWithdrawalRepository,
            PurchaseInvoiceService purchaseInvoiceService,
            ExpenseService expenseService,
            @Value("${purchase.approval.cash-withdrawal-threshold:50}") BigDecimal cashWithdrawalThreshold) {
        this.cashWithdrawalRepository = cashWithdrawalRepository;
        this.purchaseInvoiceService = purchaseInvoiceService;
        this.expenseService = expenseService;
        // A null threshold falls back to 50, the same as the property default.
        this.cashWithdrawalThreshold = cashWithdrawalThreshold == null
                ? new BigDecimal("50") : cashWithdrawalThreshold;
    }

    /** Records the withdrawal as taken by a cashier with the given name. */
    @Transactional
    public CashWithdrawalResponse create(CreateCashWithdrawalRequest request, String performedBy) {
        // The user built here has the cashier role, so the manager-only rules below always apply
        // to this entry point.
        return create(request, new AuthenticatedUser(null, null, performedBy, UserRole.CASHIER));
    }

    @Transactional
    public CashWithdrawalResponse create(CreateCashWithdrawalRequest request, AuthenticatedUser user) {
        // Idempotency: a retried request returns the original withdrawal instead of
        // recording it (and its expense) again.
        if (request.clientRequestId() != null) {
            Optional<CashWithdrawal> earlier =
                    cashWithdrawalRepository.findByClientRequestId(request.clientRequestId());
            if (earlier.isPresent()) {
                return toResponse(earlier.get());
            }
        }

        // Only ADMIN counts as a manager here.
        boolean manager = user.role() == UserRole.ADMIN;
        CashWithdrawalCategory category = request.category();

        // Other over the threshold needs the manager. Bonus is never the
        // cashier's to take.
        if (!manager && category == CashWithdrawalCategory.OTHER
                && request.amount().compareTo(cashWithdrawalThreshold) > 0) {
            throw new IllegalStateException(
                    "Изваждане на повече от " + money(cashWithdrawalThreshold) + " € изисква одобрение от управител.");
        }
        if (category == CashWithdrawalCategory.BONUS && !manager) {
            throw new IllegalStateException("Бонус се изважда само с одобрение от управител.");
        }

        // Only a manager may record a withdrawal for someone else: the asked-for name
        // becomes performedBy, and the manager becomes the approver unless it is themselves.
        String asked = request.requestedBy() != null && !request.requestedBy().isBlank()
                ? request.requestedBy().trim() : null;
        // If manager A records for B, then performedBy is B, approvedBy is A and requestedBy is B.
        // If A names themselves, or a non-manager names anyone, the name is ignored: performedBy
        // is the user, and approvedBy and requestedBy stay null.
        String performedBy = manager && asked != null ? asked : user.fullName();
        String approvedBy = manager && asked != null && !asked.equals(user.fullName()) ? user.fullName() : null;

        CashWithdrawal.CashWithdrawalBuilder withdrawal = CashWithdrawal.builder()
                .amount(request.amount())
                .category(category)
                .performedBy(performedBy)
                .requestedBy(approvedBy == null ? null : asked)
                .approvedBy(approvedBy)
                .registerId(request.registerId())
                .clientRequestId(request.clientRequestId());

        // An invoice payment settles an open delivery, or books a new pending invoice.
        Employee employee = null;
        if (category == CashWithdrawalCategory.INVOICE_PAYMENT) {
            // An invoice payment needs a supplier.
            if (request.supplierId() == null) {
                throw new IllegalArgumentException(
                        "При изваждане за 'Плащане на фактура' е задължително да избереш доставчик.");
            }
            // Refuse a duplicate payment on the server, not only in the client.
            if (deliveryCash != null) {
                // The injected check also receives the register; the static fallback compares only
                // amount and supplier.
                deliveryCash.check(request.amount(), request.supplierId(), request.registerId());
            } else {
                DeliveryCashService.refuseDuplicate(cashWithdrawalRepository, request.amount(), request.supplierId());
            }
            // Given an invoice id, this pays that open delivery; otherwise it books a new pending
            // invoice. Either way the supplier fields stored below come from the returned invoice,
            // not the request.
            PurchaseInvoiceResponse invoice = request.purchaseInvoiceId() != null
                    ? purchaseInvoiceService.payOpenDelivery(
                            request.purchaseInvoiceId(), request.supplierId(), request.amount())
                    : purchaseInvoiceService.createPendingInvoice(new CreatePendingInvoiceRequest(
                            request.supplierId(), request.amount(), request.locationId()), performedBy);
            withdrawal.supplierId(invoice.supplierId())
                    .supplierName(invoice.supplierName())
                    .supplierEik(invoice.supplierEik())
                    .purchaseInvoiceId(invoice.id())
                    .reason("Плащане на фактура към " + invoice.supplierName());
        } else if (category == CashWithdrawalCategory.SALARY || category == CashWithdrawalCategory.BONUS) {
            // Salary and bonus are paid to one employee and need the expense ledger.
            if (expenseService == null) {
                throw new IllegalStateException("Заплати и бонуси не са налични на тази каса.");
            }
            if (request.employeeId() == null) {
                throw new IllegalArgumentException(
                        "Заплата или бонус се изважда за конкретен служител - избери служител.");
            }
            employee = expenseService.findEmployee(request.employeeId());
            // An inactive employee gets no new payment.
            if (!employee.isActive()) {
                throw new IllegalStateException(employee.getFullName()
                        + " вече не е в списъка на служителите - заплата не може да се изведе.");
            }
            // The month is taken from today's store date, so a payment always counts against the
            // current month.
            YearMonth month = YearMonth.from(LocalDate.now(STORE_ZONE));

            // A salary payment may not exceed what is left of this month's salary.
            // A user who does not see all gets a short refusal, others the full breakdown.
            if (category == CashWithdrawalCategory.SALARY) {
                BigDecimal remaining = expenseService.salaryRemaining(employee.getId(), month);
                // Both branches refuse any amount above the remainder; paying exactly the
                // remainder is allowed. Only the detail of the message depends on the user.
                if (request.amount().compareTo(remaining) > 0
                        && !CashierCash.seesAll(user)) {
                    throw new IllegalStateException(CashierCash.overSalary(employee.getFullName()));
                }
                if (request.amount().compareTo(remaining) > 0) {
                    // With a monthly salary of 1200 and 400 remaining, paid is 800. If the
                    // remainder exceeds the salary, paid shows 0 rather than a negative.
                    BigDecimal paid = employee.getMonthlySalary().subtract(remaining).max(BigDecimal.ZERO);
                    throw new IllegalStateException("Заплатата на " + employee.getFullName()
                            + " за " + month.format(MONTH) + " е " + money(employee.getMonthlySalary())
                            + " €, изплатени са " + money(paid) + " €, остават " + money(remaining)
                            + " €. Не може да се изведат " + money(request.amount()) + " €.");
                }
            }

            // A blank reason is replaced by a generated one, such as "Заплата " plus the
            // employee's name plus the month in MM.yyyy form.
            String reason = request.reason() != null && !request.reason().isBlank()
                    ? request.reason().trim()
                    : ((category == CashWithdrawalCategory.SALARY ? "Заплата " : "Бонус ")
                            + employee.getFullName() + " за " + month.format(MONTH));
            withdrawal.reason(reason).employeeId(employee.getId()).employeeName(employee.getFullName());
        } else {
            // Every other category needs a reason and names no supplier.
            if (request.reason() == null || request.reason().isBlank()) {
                throw new IllegalArgumentException(
                        "При служебно изваждане по други причини е задължително да въведеш причина.");
            }
            if (request.supplierId() != null) {
                throw new IllegalArgumentException(
                        "Служебно изваждане по други причини не е свързано с доставчик - не подавай supplierId.");
            }
            // An OTHER reason is stored as sent; unlike the salary path, it is not trimmed.
            withdrawal.reason(request.reason());
        }

        // The withdrawal is saved first so the notifier and the expense receive its generated id.
        CashWithdrawal saved = cashWithdrawalRepository.save(withdrawal.build());
        // Tell the shift notifier about the cash that left the till.
        if (shiftCashNotifier != null) {
            shiftCashNotifier.tell(request.registerId(), "OUT", saved.getAmount(), saved.getId(), saved.getReason());
        }
        // Everything but an invoice payment is also recorded as an expense.
        if (expenseService != null && category != CashWithdrawalCategory.INVOICE_PAYMENT) {
            ExpenseCategory expenseCategory = switch (category) {
                case SALARY -> ExpenseCategory.SALARY;
                case BONUS -> ExpenseCategory.BONUS;
                default -> ExpenseCategory.OTHER;
            };
            // A bonus is approved by the manager recording it; anything else by the
            // approver, if there is one.
            expenseService.recordFromWithdrawal(saved, expenseCategory, employee,
                    category == CashWithdrawalCategory.BONUS ? user.fullName() : approvedBy);
        }
        return toResponse(saved);
    }

    @Transactional(readOnly = true)
    public CashWithdrawalResponse getById(UUID id) {
        return cashWithdrawalRepository.findById(id)
                .map(this::toResponse)
                .orElseThrow(() -> new NoSuchElementException("Изваждането не е намерено: " + id));
    }

    @Transactional(readOnly = true)
    public List<CashWithdrawalResponse> list(LocalDate date, LocalDate from, LocalDate to) {
        return list(date, from, to, null, null);
    }

    /**
     * Lists withdrawals in a <strong>Europe/Sofia</strong> date range: pass {@code date}
     * for one day, or {@code from}+{@code to} for any period (both ends inclusive).
     * {@code date} wins when given. Narrow further with {@code employeeId} and
     * {@code category}.
     */
    public List<CashWithdrawalResponse> list(LocalDate date, LocalDate from, LocalDate to,
            UUID employeeId, CashWithdrawalCategory category) {
        LocalDate rangeStart;
        LocalDate rangeEnd;
        // A given date overrides from and to. If only one of from and to is given, the call is
        // refused.
        if (date != null) {
            rangeStart = date;
            rangeEnd = date;
        } else if (from != null && to != null) {
            rangeStart = from;
            rangeEnd = to;
        } else {
            throw new IllegalArgumentException(
                    "Задай или 'date' (за 1 ден), или 'from' + 'to' (за произволен период, вкл. цял месец).");
        }
        Instant fromInstant = rangeStart.atStartOfDay(STORE_ZONE).toInstant();
        // The upper bound is midnight after rangeEnd in store time, so one day spans 24 hours, or
        // 23 or 25 hours on a daylight-saving change.
        Instant toInstant = rangeEnd.plusDays(1).atStartOfDay(STORE_ZONE).toInstant();
        return cashWithdrawalRepository
                .findByPerformedAtBetweenOrderByPerformedAtAsc(fromInstant, toInstant).stream()
                .filter(w -> employeeId == null || employeeId.equals(w.getEmployeeId()))
                .filter(w -> category == null || category == w.getCategory())
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    private static String money(BigDecimal value) {
        // Rounds half up to two places and uses a decimal comma: 50 gives "50,00" and 12.345 gives
        // "12,35".
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    private CashWithdrawalResponse toResponse(CashWithdrawal w) {
        return response(w);
    }

    /** Maps a withdrawal to its response; package-visible for reuse. */
    static CashWithdrawalResponse response(CashWithdrawal w) {
        return new CashWithdrawalResponse(w.getId(), w.getAmount(), w.getCategory(), w.getReason(),
                w.getSupplierId(), w.getSupplierName(), w.getSupplierEik(), w.getPurchaseInvoiceId(),
                w.getPerformedBy(), w.getPerformedAt(),
                w.getRequestedBy(), w.getApprovedBy(), w.getEmployeeId(), w.getEmployeeName(),
                w.getRegisterId(),
                w.getCancelledAt(), w.getCancelledBy());
    }
}
