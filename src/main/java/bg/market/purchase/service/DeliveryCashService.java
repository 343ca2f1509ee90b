/*
 * Decides whether cash may leave a register to pay a delivery, and undoes such a payment. check
 * refuses when the drawer balance cannot be read or is below the amount, then applies the same-day
 * duplicate rule in refuseDuplicate. cancel runs its refusals in a fixed order, stops there in
 * check mode, and otherwise marks the withdrawal cancelled, re-deposits the amount into the same
 * register, and may reset the linked invoice amount. refuseDuplicate and onlyThePaidSum are static
 * and take all they need as arguments rather than reading the fields.
 */
package bg.market.purchase.service;

import bg.market.purchase.domain.CashWithdrawal;
import bg.market.purchase.domain.CashWithdrawalCategory;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.dto.CancelCashWithdrawalRequest;
import bg.market.purchase.dto.CashWithdrawalResponse;
import bg.market.purchase.dto.CreateCashDepositRequest;
import bg.market.purchase.repository.CashWithdrawalRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Плащане на доставка от касата: проверка на наличността, отказ при
 * повторно плащане към същата фирма за същата сума в същия ден и отмяна
 * на плащането с обратно внасяне на парите.
 */
@Service
public class DeliveryCashService {

    /**
     * The day window for duplicates and the HH:mm time in the refusal both use this zone, so
     * "today" is the store's local date, whatever the server zone.
     */
    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");

    private final CashWithdrawalRepository withdrawals;
    private final PurchaseInvoiceRepository invoices;
    private final CashDepositService deposits;
    private final DrawerCash drawerCash;

    public DeliveryCashService(CashWithdrawalRepository withdrawals,
                               PurchaseInvoiceRepository invoices,
                               CashDepositService deposits,
                               DrawerCash drawerCash) {
        this.withdrawals = withdrawals;
        this.invoices = invoices;
        this.deposits = deposits;
        this.drawerCash = drawerCash;
    }

    /**
     * Проверява дали в касата има достатъчно пари и дали плащането не е
     * дубликат; хвърля {@link DeliveryCashRefusedException} при отказ.
     */
    @Transactional(readOnly = true)
    public void check(BigDecimal amount, UUID supplierId, UUID registerId) {
        // Without a register, the drawer balance is not checked at all; only the duplicate rule
        // applies.
        if (registerId != null) {
            BigDecimal expected;
            // Any runtime failure while reading the balance becomes a CASH_UNKNOWN refusal, so no
            // payment goes ahead on an unknown balance.
            try {
                expected = drawerCash.expected(registerId);
            } catch (RuntimeException e) {
                throw new DeliveryCashRefusedException("CASH_UNKNOWN",
                        "Не може да се провери наличността в касата в момента - плащането не е направено.");
            }
            // A null balance counts as zero. compareTo ignores scale, so 50.0 against 50.00
            // passes. With an expected 40.00 and an amount of 50, the refusal reads "40,00 € ...
            // 50,00 €".
            if (expected == null || expected.compareTo(amount) < 0) {
                throw new DeliveryCashRefusedException("NOT_ENOUGH_CASH",
                        "Недостатъчна наличност - в касата се очакват "
                                + money(expected == null ? BigDecimal.ZERO : expected)
                                + " €, а плащането е " + money(amount) + " €.");
            }
        }
        // Runs after the cash check and also when registerId is null.
        refuseDuplicate(withdrawals, amount, supplierId);
    }

    /**
     * Отказва, ако днес вече има неотменено плащане на доставка към същия
     * доставчик за същата сума.
     */
    static void refuseDuplicate(CashWithdrawalRepository withdrawals, BigDecimal amount,
                                       UUID supplierId) {
        // The window runs from the start of today to the start of tomorrow in the store zone. Only
        // uncancelled INVOICE_PAYMENT withdrawals for this supplier with the same amount are
        // looked for.
        var today = LocalDate.now(STORE_ZONE);
        var earlier = withdrawals
                .findFirstBySupplierIdAndCategoryAndAmountAndCancelledAtIsNullAndPerformedAtBetween(
                        supplierId, CashWithdrawalCategory.INVOICE_PAYMENT, amount,
                        today.atStartOfDay(STORE_ZONE).toInstant(),
                        today.plusDays(1).atStartOfDay(STORE_ZONE).toInstant());
        if (earlier.isPresent()) {
            var e = earlier.get();
            // The text gives the earlier payment's local time and the supplier name, or "тази
            // фирма" when the name is null.
            throw new DeliveryCashRefusedException("DUPLICATE_DELIVERY",
                    "Дублиране на доставката - днес в "
                    + e.getPerformedAt().atZone(STORE_ZONE).toLocalTime()
                            .format(DateTimeFormatter.ofPattern("HH:mm"))
                    + " вече са извадени " + money(amount) + " € за "
                    + (e.getSupplierName() == null ? "тази фирма" : e.getSupplierName())
                    + ". Ако плащаш втора фактура, въведи нейната сума.");
        }
    }

    /**
     * Отменя плащане на доставка от касата, от която е платено. При
     * {@code request.check()} само проверява, без да записва.
     */
    @Transactional
    public CashWithdrawalResponse cancel(UUID id,
                                         CancelCashWithdrawalRequest request, String by) {
        // An unknown id raises NoSuchElementException, not a DeliveryCashRefusedException.
        var withdrawal = withdrawals.findById(id).orElseThrow(() -> new NoSuchElementException(
                "Плащането не е намерено: " + id));
        if (withdrawal.getCategory() != CashWithdrawalCategory.INVOICE_PAYMENT) {
            throw refused("Отменя се само плащане на доставка.");
        }
        // An already cancelled payment is refused in check mode. Otherwise its current state comes
        // back with no second deposit, so repeating a cancel does not return the money twice.
        if (withdrawal.getCancelledAt() != null) {
            if (request.check()) {
                throw refused("Плащането вече е отменено.");
            }
            return CashWithdrawalService.response(withdrawal);
        }
        // A withdrawal without a register can never be cancelled here.
        if (withdrawal.getRegisterId() == null
                || !withdrawal.getRegisterId().equals(request.registerId())) {
            throw refused("Плащането се отменя само от касата, от която е платено - там парите се връщат в чекмеджето и апаратът ѝ ги отпечатва.");
        }
        // An invoice id that no longer resolves is treated like no invoice, so the cancel goes on.
        var invoice = withdrawal.getPurchaseInvoiceId() == null ? null
                : invoices.findById(withdrawal.getPurchaseInvoiceId()).orElse(null);
        // Any status other than PENDING blocks the cancel, not just one specific status.
        if (invoice != null && invoice.getStatus() != PurchaseInvoiceStatus.PENDING) {
            throw refused("Прикачена доставка не се отменя - стоките вече са заприходени. Направи връщане към доставчика.");
        }
        // Check mode returns only after every refusal above has passed, and writes nothing.
        if (request.check()) {
            return CashWithdrawalService.response(withdrawal);
        }
        // The withdrawal is stamped and saved before the re-deposit is created, within this
        // method's transaction.
        withdrawal.setCancelledAt(Instant.now());
        withdrawal.setCancelledBy(by);
        var saved = withdrawals.save(withdrawal);
        // Парите се връщат в касата като внасяне.
        deposits.create(new CreateCashDepositRequest(withdrawal.getAmount(),
                "Отмяна на плащане към "
                        + (withdrawal.getSupplierName() == null ? "доставчик"
                        : withdrawal.getSupplierName()),
                withdrawal.getRegisterId()), by);
        // The invoice amount is reset only when it came from this payment alone; amounts backed by
        // lines stay as they are.
        if (invoice != null && onlyThePaidSum(invoice, withdrawal)) {
            // Сумата на доставката се връща към оставащите неотменени плащания по нея.
            var standing = invoices.withdrawnFor(invoice.getId());
            // A null result from withdrawnFor is stored as zero.
            invoice.setAmount(standing == null ? BigDecimal.ZERO : standing);
            invoices.save(invoice);
        }
        return CashWithdrawalService.response(saved);
    }

    /**
     * Дали сумата на доставката идва само от плащането: равна е на него и
     * не съвпада със сбора на редовете (или редове няма).
     */
    static boolean onlyThePaidSum(PurchaseInvoice invoice, CashWithdrawal withdrawal) {
        // Equality is by compareTo, so 120.00 and 120 match. A null invoice amount is never
        // treated as coming from the payment.
        if (invoice.getAmount() == null || invoice.getAmount().compareTo(withdrawal.getAmount()) != 0) {
            return false;
        }
        // With no lines, the amount can only have come from the payment.
        if (invoice.getLines() == null || invoice.getLines().isEmpty()) {
            return true;
        }
        // Example: lines of 70 and 50 incl. VAT sum to 120. With an invoice amount of 120 and a
        // payment of 120, this returns false, and the amount is kept.
        var lines = invoice.getLines().stream()
                .map(PurchaseInvoiceService::lineTotalInclVat)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return lines.compareTo(invoice.getAmount()) != 0;
    }

    /**
     * Every cancel refusal shares the code NOT_CANCELLABLE; only the message differs.
     */
    private static DeliveryCashRefusedException refused(String message) {
        return new DeliveryCashRefusedException("NOT_CANCELLABLE", message);
    }

    /**
     * Example: 12.345 becomes "12,35", with a comma as the decimal separator.
     */
    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }
}
