package bg.market.purchase.payment;

import bg.market.purchase.domain.BankPaymentRequest;

import java.util.Map;
import java.util.Optional;

/**
 * How a purchase order's money gets from the buyer's account to ours.
 *
 * <p>There is one primary implementation ({@link QrCopyPaymentInitiator}) and one
 * latent one ({@link PisStubPaymentInitiator}). Which of them {@code PaymentConfig} wires up is
 * decided by {@code payments.initiator}; the default is the QR card.
 */
public interface PaymentInitiator {

    /** The {@code payments.initiator} value for this implementation. */
    String id();

    /**
     * Everything the buyer needs in order to pay: the EPC QR payload and the fields to type manually,
     * or - for redirect-based - where to send the user.
     */
    Handoff prepare(BankPaymentRequest request);

    /**
     * Reads a provider callback and turns it into the shared {@link Outcome} vocabulary.
     * Empty when the provider has nothing to report.
     */
    Optional<Outcome> callback(String providerRef, Map<String, String> params);

    /**
     * The kind decides which Handoff fields are set: epc and fields for QR_COPY, url for REDIRECT.
     */
    enum Kind { QR_COPY, REDIRECT }

    /**
     * What the buyer is given.
     *
     * @param epc the EPC QR string; non-null for {@link Kind#QR_COPY}
     * @param fields iban/amount/remittance/creditorName - the manual-entry fallback
     * @param url non-null for {@link Kind#REDIRECT}
     */
    record Handoff(Kind kind, String epc, Map<String, String> fields, String url) {

        /**
         * url is always null for a QR hand-off.
         */
        public static Handoff qr(String epc, Map<String, String> fields) {
            return new Handoff(Kind.QR_COPY, epc, fields, null);
        }

        public static Handoff redirect(String url) {
            // fields is an empty map, not null, so callers can iterate it for either kind.
            return new Handoff(Kind.REDIRECT, null, Map.of(), url);
        }
    }

    /** The result of a provider callback. */
    record Outcome(String providerRef, boolean paid, String detail) {
    }
}
