/*
 * Declares the HTTP calls this module makes to the service registered as partner-service, with
 * Spring Cloud OpenFeign building the implementation from the mapping annotations. Each method
 * becomes one request, and the JSON response is decoded into one of the nested records, so the
 * records are the contract both sides must keep in step. Some paths are bound twice with different
 * return types, which lets a caller read only the fields it needs from the same endpoint. The
 * calls are independent of each other and need no particular order.
 */
package bg.market.purchase.client;

import feign.Request;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Feign клиент към partner-service.
 */
@FeignClient(name = "partner-service")
public interface PartnerServiceClient {

    /**
     * Same path as supplierCard; this binding decodes the response as PartnerView, so fields that
     * exist only in SupplierCardView, such as mol or registeredAddress, are not read here.
     */
    @GetMapping("/api/partners/{id}")
    PartnerView getById(@PathVariable("id") UUID id);

    /** Фирмените данни (профилът на фирмата). */
    @GetMapping("/api/company-profile")
    CompanyView getCompanyProfile();

    /** Всички доставчици. */
    @GetMapping("/api/partners/suppliers")
    List<PartnerView> suppliers();

    /** Доставчиците с дните им за доставка. */
    @GetMapping("/api/partners/suppliers")
    List<SupplierDaysView> suppliersWithDeliveryDays();

    /** Попълва полетата на партньора с подадените данни. */
    @PostMapping("/api/partners/{id}/enrich")
    EnrichView enrich(@PathVariable("id") UUID id, @RequestBody EnrichRequest request);

    /** Прилага справка към партньора; {@code options} задава времената за изчакване на заявката. */
    @PostMapping("/api/partners/{id}/apply-lookup")
    EnrichView applyLookup(@PathVariable("id") UUID id, @RequestParam("auto") boolean auto,
                           Request.Options options);

    /** Партньорът по името му в документ. */
    @GetMapping("/api/partners/by-document-name")
    PartnerView byDocumentName(@RequestParam("name") String name);

    /** Доставчиците, чиито карти могат да се споделят. */
    @GetMapping("/api/partners/suppliers/shareable")
    ShareableView shareableSuppliers();

    /** Запаметява името от документа, под което се познава партньорът. */
    @PostMapping("/api/partners/{id}/document-names")
    PartnerView rememberDocumentName(@PathVariable("id") UUID id,
                                     @RequestBody RememberDocumentNameRequest request);

    /** Картата на доставчика. */
    @GetMapping("/api/partners/{id}")
    SupplierCardView supplierCard(@PathVariable("id") UUID id);

    /** Доставчик с дните му за доставка. */
    record SupplierDaysView(UUID id, String name, boolean supplier, String deliveryDays) {}

    /**
     * Body of enrich with seventeen String components; the canonical form is needed whenever any
     * extended field, from registeredAddress through source, has a value.
     */
    record EnrichRequest(String correctedName, String eik, String vatNumber,
                         String address, String city, String mol,
                         String iban, String phone, String email,
                         String registeredAddress, String foodAgencyNumber,
                         String phoneSecond, String contactPerson,
                         String bankName, String bic,
                         String website, String source) {

        /** Само с основните полета. */
        public EnrichRequest(String correctedName, String eik, String vatNumber,
                             String address, String city, String mol,
                             String iban, String phone, String email) {
            // Passes null for the eight extended components, registeredAddress through source, so
            // a request built this way carries only the nine core fields.
            this(correctedName, eik, vatNumber, address, city, mol, iban, phone, email,
                    null, null, null, null, null, null, null, null);
        }
    }

    /**
     * Result shared by enrich and applyLookup: the partner after the call plus four string lists
     * named filled, candidates, notes and verdicts.
     */
    record EnrichView(PartnerView partner, List<String> filled, List<String> candidates,
                      List<String> notes, List<String> verdicts) {
        /** Без бележките и оценките. */
        public EnrichView(PartnerView partner, List<String> filled, List<String> candidates) {
            // notes and verdicts become null, not empty lists, so code reading them must check for
            // null.
            this(partner, filled, candidates, null, null);
        }

        /** Без оценките. */
        public EnrichView(PartnerView partner, List<String> filled,
                          List<String> candidates, List<String> notes) {
            // Only verdicts is left null here.
            this(partner, filled, candidates, notes, null);
        }
    }

    /**
     * Answer of shareableSuppliers: a share flag, the cards returned and a list of withheld
     * entries given as plain strings.
     */
    record ShareableView(boolean share, List<CardView> cards, List<String> withheld) {}

    /**
     * One card; fields maps a string key to a value with its kind, and rejected lists field values
     * that were turned down, each as field and value.
     */
    record CardView(String eik, String name, String partnerType, String legalForm,
                    boolean automatic, Map<String, CardFieldView> fields,
                    List<RejectedView> rejected) {}

    record CardFieldView(String value, String kind) {}

    /** Отхвърлена стойност на поле. */
    record RejectedView(String field, String value) {}

    /**
     * Body of rememberDocumentName: the name as written in a document and who recorded it.
     */
    record RememberDocumentNameRequest(String documentName, String rememberedBy) {}

    /**
     * Twelve components; each shorter constructor fills the trailing ones with null, so
     * registryCheckedAt is set only through this canonical form.
     */
    record PartnerView(UUID id, String name, boolean supplier, String eik, String vatNumber,
                       String address, String city, String phone, String email,
                       String bankAccount, String phoneSecond, Instant registryCheckedAt) {

        /** Само с име и ЕИК. */
        public PartnerView(UUID id, String name, boolean supplier, String eik) {
            // Passes null for the eight components from vatNumber to registryCheckedAt.
            this(id, name, supplier, eik, null, null, null, null, null, null, null, null);
        }

        /** Без {@code bankAccount}, {@code phoneSecond} и {@code registryCheckedAt}. */
        public PartnerView(UUID id, String name, boolean supplier, String eik, String vatNumber,
                           String address, String city, String phone, String email) {
            this(id, name, supplier, eik, vatNumber, address, city, phone, email, null, null, null);
        }

        /** Без {@code phoneSecond} и {@code registryCheckedAt}. */
        public PartnerView(UUID id, String name, boolean supplier, String eik, String vatNumber,
                           String address, String city, String phone, String email, String bankAccount) {
            this(id, name, supplier, eik, vatNumber, address, city, phone, email, bankAccount, null, null);
        }
    }

    /** Фирмените данни. */
    record CompanyView(
            String name, String eik, String vatNumber,
            String address, String city, String phone, String email,
            String managerName, String foodAgencyNumber) {

        /** Без номера от Агенцията по храните. */
        public CompanyView(String name, String eik, String vatNumber, String address, String city,
                           String phone, String email, String managerName) {
            this(name, eik, vatNumber, address, city, phone, email, managerName, null);
        }
    }

    /** Картата на доставчик. */
    record SupplierCardView(
            UUID id, String name, String eik, String vatNumber,
            String address, String city, String phone, String email,
            String foodAgencyNumber, String mol, String registeredAddress) {}
}
