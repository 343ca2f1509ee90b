package bg.market.purchase.payment;

import bg.market.purchase.domain.BankPaymentRequest;

import java.util.Map;
import java.util.Optional;

/**
 * Placeholder for payment initiation (PIS) through a bank provider. Not enabled: preparing a
 * payment always fails and callbacks report nothing.
 */
public final class PisStubPaymentInitiator implements PaymentInitiator {

    public static final String ID = "pis";

    private final PaymentProperties.Pis settings;

    /**
     * The settings are read only to name the provider in the error message.
     */
    public PisStubPaymentInitiator(PaymentProperties.Pis settings) {
        this.settings = settings;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Handoff prepare(BankPaymentRequest request) {
        // Always throws, so callers of prepare must expect IllegalStateException whenever pis is
        // wired up.
        throw new IllegalStateException(
                "Плащането през посредник (" + settings.getProvider() + ") още не е включено - "
                        + "използвай QR кода или копирай данните.");
    }

    @Override
    public Optional<Outcome> callback(String providerRef, Map<String, String> params) {
        // Never reports an outcome.
        return Optional.empty();
    }
}
