package bg.market.purchase.accountant;

import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.dto.AccountantDtos;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** The data a package is built from. */
public record AccountantPackageData(
        YearMonth month,
        LocalDate from,
        LocalDate to,
        UUID locationId,
        String locationName,
        boolean preliminary,
        Instant generatedAt,
        PartnerServiceClient.CompanyView company,
        boolean salesAvailable,
        List<String> notes,
        SalesServiceClient.VatByRateView vat,
        SalesServiceClient.InvoicesView invoices,
        SalesServiceClient.ReturnsView returns,
        SalesServiceClient.ShiftsView shifts,
        List<Delivery> deliveries,
        List<ExpenseRow> expenses,
        List<LooseCash> cashOutsideShifts,
        List<SupplierReturnRow> supplierReturns
) {

    /** A delivery as the package needs it. */
    public record Delivery(
            UUID id,
            String documentType,
            String ledgerType,           // null when not in any ledger
            String number,               // the physical document's number
            LocalDate date,
            LocalDate deliveryDate,
            LocalDate paidOn,            // null = not paid from the drawer
            LocalDate enteredOn,
            UUID supplierId,
            String supplierName,
            String supplierEik,
            String supplierVatNumber,    // null for a private supplier — never a credit
            String paymentMethod,
            boolean resolved,
            int lines,
            List<AccountantDtos.RateTotal> rates,
            BigDecimal base,
            BigDecimal vat,
            BigDecimal total,
            BigDecimal paidAmount,
            boolean dateEntered,
            LocalDate finishedOn
    ) {

        /**
         * Shorter form for callers with no entry flag or finish date.
         */
        public Delivery(UUID id, String documentType, String ledgerType, String number, LocalDate date,
                        LocalDate deliveryDate, LocalDate paidOn, LocalDate enteredOn, UUID supplierId,
                        String supplierName, String supplierEik, String supplierVatNumber, String paymentMethod,
                        boolean resolved, int lines, List<AccountantDtos.RateTotal> rates, BigDecimal base,
                        BigDecimal vat, BigDecimal total, BigDecimal paidAmount) {
            // Defaults to dateEntered false and finishedOn null.
            this(id, documentType, ledgerType, number, date, deliveryDate, paidOn, enteredOn, supplierId,
                    supplierName, supplierEik, supplierVatNumber, paymentMethod, resolved, lines, rates,
                    base, vat, total, paidAmount, false, null);
        }

        /** A ledger row: has a {@code ledgerType}, is resolved, has lines and a document number. */
        public boolean inLedger() {
            // All four must hold. A blank document number keeps a resolved, typed row out of the
            // ledger.
            return ledgerType != null && resolved && lines > 0
                    && number != null && !number.isBlank();
        }

        /** Credited to the supplier? Gated on a registered VAT number. */
        public boolean creditRight() {
            // Blank counts as no VAT number. VAT_NOT_READ is not blank, so it still passes here;
            // only ledgerSupplierId treats it as absent.
            return supplierVatNumber != null && !supplierVatNumber.isBlank();
        }

        /** Paid from the cash drawer. */
        public boolean paidFromDrawer() {
            // The payment amount plays no part; only the presence of a date matters.
            return paidOn != null;
        }

        /**
         * The supplier identifier as it enters the purchases ledger: the VAT number without spaces,
         * prefixed with "BG" when it is digits only and upper-cased otherwise; the EIK when there is
         * no VAT number or it could not be read.
         */
        public String ledgerSupplierId() {
            // An unread number ("?") falls back to the EIK, as a missing one does.
            if (supplierVatNumber != null && !supplierVatNumber.isBlank()
                    && !AccountantPackageData.VAT_NOT_READ.equals(supplierVatNumber)) {
                // Only ASCII spaces are removed inside the number, so "123 456 789" becomes
                // "123456789".
                String vat = supplierVatNumber.replace(" ", "").trim();
                // "123456789" becomes "BG123456789" and "bg 123x" becomes "BG123X".
                // Character.isDigit also accepts non-ASCII digits. Locale.ROOT keeps upper-casing
                // independent of the server locale.
                return vat.chars().allMatch(Character::isDigit) ? "BG" + vat : vat.toUpperCase(java.util.Locale.ROOT);
            }
            // Returned as stored, with no space removal or case change.
            return supplierEik;
        }
    }

    /** An expense with its VAT split. */
    public record ExpenseRow(LocalDate spentOn, String category, String description,
                              java.math.BigDecimal amount, java.math.BigDecimal vatPercent, java.math.BigDecimal vat, java.math.BigDecimal base, String source) {}

    /** Money out of or into the till with no sale behind it. */
    public record LooseCash(String kind, Instant at, BigDecimal amount, String reason, UUID id) {}

    /** A row from this period's supplier-return protocols. */
    public record SupplierReturnRow(String protocolNumber, LocalDate confirmedOn, String supplierName,
                                     String supplierEik, String invoiceNumber, BigDecimal creditAmount) {}

    /**
     * ISO 4217 code for every amount in the package.
     */
    public static final String CURRENCY = "EUR";

    /** Marks a supplier VAT number that could not be read. */
    public static final String VAT_NOT_READ = "?";
}
