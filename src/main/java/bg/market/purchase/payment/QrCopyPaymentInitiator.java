package bg.market.purchase.payment;

import bg.market.purchase.domain.BankPaymentRequest;

import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The shipping implementation: the buyer scans the EPC QR code with their banking app, or copies
 * the four payment fields by hand. Actually sends no money.
 */
public final class QrCopyPaymentInitiator implements PaymentInitiator {

    public static final String ID = "qr";

    @Override
    public String id() {
        return ID;
    }

    /**
     * Passes no BIC, so the payload is version 002 with an empty BIC line. A null or non-positive
     * amount throws before the fields are built.
     */
    @Override
    public Handoff prepare(BankPaymentRequest r) {
        // EpcQr throws on an out-of-range amount.
        String epc = EpcQr.payload(null, r.getCreditorName(), r.getCreditorIban(), r.getAmount(),
                r.getRemittance());

        // Insertion order keeps iban, amount, remittance, creditorName in that order for display.
        Map<String, String> fields = new LinkedHashMap<>();
        // The IBAN is given as stored; only the QR payload has its spaces removed.
        fields.put("iban", r.getCreditorIban());
        // Uses the same HALF_UP rounding as EpcQr, so the typed amount matches the scanned one,
        // for example 10.5 gives "10.50".
        fields.put("amount", r.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString());
        // The full remittance is shown here, while the QR payload may cut it to 140 characters or
        // fewer.
        fields.put("remittance", r.getRemittance() == null ? "" : r.getRemittance());
        fields.put("creditorName", r.getCreditorName() == null ? "" : r.getCreditorName());

        return Handoff.qr(epc, fields);
    }

    @Override
    public Optional<Outcome> callback(String providerRef, Map<String, String> params) {
        return Optional.empty();
    }
}
