package bg.market.purchase.dto;

import bg.market.purchase.domain.BankPaymentStatus;
import bg.market.purchase.payment.PaymentInitiator;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

/**
 * Банкови плащания към доставчици.
 */
public final class BankPaymentDtos {

    /**
     * Holds only nested records and is never instantiated. The version in HandoffResponse is the
     * payment's current version, the same counter that BankPaymentResponse exposes as version.
     */
    private BankPaymentDtos() {}

    /**
     * Плащане за една фактура.
     *
     * @param droppedAt non-null, когато плащането е отказано.
     */
    public record BankPaymentResponse(
            UUID id, UUID invoiceId,
            BankPaymentStatus status, String statusLabel,
            BigDecimal amount, String currency,
            String creditorName, String creditorIban, String ibanGrouped,
            String invoiceNumber, LocalDate invoiceDate,
            String remittance, String initiator,
            Instant createdAt, Instant paidAt,
            String paidBy, String paidFromDevice,
            String hint,
            String readIban,
            int version,
            Instant droppedAt,
            String droppedBy
    ) {}

    /**
     * Данни, които телефонът получава, за да започне плащането.
     *
     * @param fields   полета за плащането.
     * @param qrPath   път до QR изображението.
     * @param version  текущата версия на плащането.
     */
    public record HandoffResponse(
            PaymentInitiator.Kind kind,
            String epc,
            Map<String, String> fields,
            String url,
            String qrPath,
            int version
    ) {}
}
