/*
 * Chooses the one payment initiator bean the application uses. The bank-provider stub is chosen
 * only when payments.initiator names it and its provider settings report configured; every other
 * case, including an unset value, gets the QR card initiator.
 */
package bg.market.purchase.payment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Picks the {@link PaymentInitiator} from configuration. */
@Configuration
@EnableConfigurationProperties(PaymentProperties.class)
public class PaymentConfig {

    private static final Logger log = LoggerFactory.getLogger(PaymentConfig.class);

    @Bean
    public PaymentInitiator paymentInitiator(PaymentProperties properties) {
        return choose(properties);
    }

    static PaymentInitiator choose(PaymentProperties properties) {
        // A null setting becomes an empty string, so it matches nothing. Trimming and lowercasing
        // let a value such as " PIS " still match "pis".
        String wanted = properties.getInitiator() == null ? "" : properties.getInitiator().trim().toLowerCase();

        if (PisStubPaymentInitiator.ID.equals(wanted)) {
            if (properties.getPis().configured()) {
                log.info("Bank payments: payment initiation through {} (payments.initiator=pis).",
                        properties.getPis().getProvider());
                return new PisStubPaymentInitiator(properties.getPis());
            }
            // There is no return here, so control falls through to the QR card below.
            log.warn("Bank payments: payments.initiator=pis but the provider's keys are empty - using the QR card instead.");
        }
        return new QrCopyPaymentInitiator();
    }
}
