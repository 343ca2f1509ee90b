package bg.market.purchase.pdf;

import bg.market.purchase.client.PartnerServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * The company's own identity block for printed documents: legal name, EIK and VAT number,
 * premises, contacts.
 *
 * <p>Pulled from the partner service's company profile. When it cannot be reached the caller
 * gets no header rather than a failure.
 */
@Component
public class CompanyHeader {

    private final PartnerServiceClient partnerServiceClient;

    public CompanyHeader(PartnerServiceClient partnerServiceClient) {
        this.partnerServiceClient = partnerServiceClient;
    }

    /**
     * The printable identity lines, or no lines when the profile is unreachable or has no name.
     */
    public List<String> lines() {
        // Each public method fetches the profile again, with no caching.
        try {
            var company = partnerServiceClient.getCompanyProfile();
            // Without a name the whole header is dropped, even if other fields are present.
            if (company == null || company.name() == null) {
                return List.of();
            }
            var lines = new ArrayList<String>();
            lines.add(company.name());
            // The VAT number is printed only together with the EIK. A VAT number without an EIK is
            // left out.
            if (company.eik() != null) {
                lines.add("ЕИК " + company.eik()
                        + (company.vatNumber() == null ? "" : ", ДДС № " + company.vatNumber()));
            }
            // Blank parts are skipped, so with only a city the line is just the city. With neither
            // part, no address line is added.
            var address = Stream.of(company.city(), company.address())
                    .filter(s -> s != null && !s.isBlank())
                    .collect(Collectors.joining(", "));
            if (!address.isBlank()) {
                lines.add(address);
            }
            var contacts = Stream.of(company.phone(), company.email())
                    .filter(s -> s != null && !s.isBlank())
                    .collect(Collectors.joining(", "));
            if (!contacts.isBlank()) {
                lines.add(contacts);
            }
            return lines;
        } catch (RuntimeException unavailable) {
            return List.of();
        }
    }

    /**
     * The company's {@code managerName}, trimmed, or null when the profile is unreachable or
     * the field is blank.
     */
    public String managerName() {
        try {
            var company = partnerServiceClient.getCompanyProfile();
            return company == null ? null : emptyToNull(company.managerName());
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * The company's food agency registration number, trimmed, or null when the profile is
     * unreachable or the field is blank.
     */
    public String foodAgencyNumber() {
        try {
            var company = partnerServiceClient.getCompanyProfile();
            return company == null ? null : emptyToNull(company.foodAgencyNumber());
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    private static String emptyToNull(String value) {
        // A blank value counts as absent. Any other value is returned trimmed.
        return value == null || value.isBlank() ? null : value.trim();
    }
}
