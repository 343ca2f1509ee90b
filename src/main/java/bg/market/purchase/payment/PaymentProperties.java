package bg.market.purchase.payment;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Settings of bank payments ({@code payments.*}): how a transfer is handed over. */
@ConfigurationProperties(prefix = "payments")
@Getter
@Setter
public class PaymentProperties {

    /** {@code qr} (the card with the QR code, default) or {@code pis} (payment initiation). */
    private String initiator = QrCopyPaymentInitiator.ID;

    private Pis pis = new Pis();

    /** Payment initiation through a bank provider. */
    @Getter
    @Setter
    public static class Pis {

        /** The provider's name; empty = not set up. */
        private String provider;

        public boolean configured() {
            return provider != null && !provider.isBlank();
        }
    }
}
