/*
 * STAND-IN, not product code. The partner-service endpoints that purchase-service's
 * PartnerServiceClient calls: partner cards (one superset JSON for getById and supplierCard),
 * suppliers with delivery days, the company profile, enrich / apply-lookup and remembered document
 * names, answered from and written to Store. No real registry is asked.
 */
package bg.market.stubs;

import bg.market.stubs.StubServer.Req;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

final class PartnerApi {

    /** GET /api/partners/{id}: PartnerView and SupplierCardView in one. */
    record PartnerCard(UUID id, String name, boolean supplier, String eik, String vatNumber, String address,
                       String city, String phone, String email, String bankAccount, String phoneSecond,
                       Instant registryCheckedAt, String foodAgencyNumber, String mol, String registeredAddress) {}

    /** GET /api/partners/suppliers: PartnerView and SupplierDaysView in one. */
    record SupplierRow(UUID id, String name, boolean supplier, String eik, String vatNumber, String address,
                       String city, String phone, String email, String bankAccount, String phoneSecond,
                       Instant registryCheckedAt, String deliveryDays) {}

    record CompanyView(String name, String eik, String vatNumber, String address, String city, String phone,
                       String email, String managerName, String foodAgencyNumber) {}

    record EnrichRequest(String correctedName, String eik, String vatNumber, String address, String city, String mol,
                         String iban, String phone, String email, String registeredAddress, String foodAgencyNumber,
                         String phoneSecond, String contactPerson, String bankName, String bic, String website,
                         String source) {}

    record EnrichView(PartnerCard partner, List<String> filled, List<String> candidates, List<String> notes,
                      List<String> verdicts) {}

    record RememberDocumentNameRequest(String documentName, String rememberedBy) {}

    private final Store store;

    PartnerApi(Store store) {
        this.store = store;
    }

    void register(StubServer server) {
        server.route("GET", "/api/company-profile", r -> company());
        server.route("GET", "/api/partners/suppliers", r -> suppliers());
        server.route("GET", "/api/partners/by-document-name", this::byDocumentName);
        server.route("GET", "/api/partners/{id}", this::getById);
        server.route("POST", "/api/partners/{id}/enrich", this::enrich);
        server.route("POST", "/api/partners/{id}/apply-lookup", this::applyLookup);
        server.route("POST", "/api/partners/{id}/document-names", this::rememberDocumentName);
    }

    private Object company() {
        synchronized (store) {
            Store.Company c = store.company;
            return new CompanyView(c.name, c.eik, c.vatNumber, c.address, c.city, c.phone, c.email, c.managerName,
                    c.foodAgencyNumber);
        }
    }

    private Object suppliers() {
        synchronized (store) {
            List<SupplierRow> out = new ArrayList<>();
            for (Store.Partner p : store.partners.values()) {
                if (!p.supplier) continue;
                out.add(new SupplierRow(p.id, p.name, p.supplier, p.eik, p.vatNumber, p.address, p.city, p.phone, p.email,
                        p.bankAccount, p.phoneSecond, p.registryCheckedAt, p.deliveryDays));
            }
            return out;
        }
    }

    private Object getById(Req req) {
        UUID id = req.uuidVar("id");
        synchronized (store) {
            return card(partner(id));
        }
    }

    private Object byDocumentName(Req req) {
        String name = Store.normalize(req.required("name"));
        synchronized (store) {
            for (Store.Partner p : store.partners.values()) {
                if (p.documentNames.containsKey(name)) return card(p);
            }
            throw new NoSuchElementException("Няма партньор, запомнен с името \u201E" + req.param("name") + "\u201C.");
        }
    }

    private Object rememberDocumentName(Req req) throws Exception {
        UUID id = req.uuidVar("id");
        RememberDocumentNameRequest in = req.body(RememberDocumentNameRequest.class);
        String name = Store.normalize(in.documentName());
        if (name.isEmpty()) throw StubServer.badRequest("Липсва името от документа.");
        synchronized (store) {
            Store.Partner p = partner(id);
            for (Store.Partner other : store.partners.values()) other.documentNames.remove(name);
            p.documentNames.put(name, in.rememberedBy() == null ? req.who("") : in.rememberedBy());
            return card(p);
        }
    }

    /** Fills blank card fields from the request; differing values become candidates. */
    private Object enrich(Req req) throws Exception {
        UUID id = req.uuidVar("id");
        EnrichRequest in = req.body(EnrichRequest.class);
        synchronized (store) {
            Store.Partner p = partner(id);
            List<String> filled = new ArrayList<>();
            List<String> candidates = new ArrayList<>();
            if (present(in.correctedName()) && !same(p.name, in.correctedName())) {
                p.name = in.correctedName().trim();
                filled.add("име");
            }
            field("ЕИК", in.eik(), x -> x.eik, (x, v) -> x.eik = v, p, filled, candidates);
            field("ДДС номер", in.vatNumber(), x -> x.vatNumber, (x, v) -> x.vatNumber = v, p, filled, candidates);
            field("адрес", in.address(), x -> x.address, (x, v) -> x.address = v, p, filled, candidates);
            field("град", in.city(), x -> x.city, (x, v) -> x.city = v, p, filled, candidates);
            field("МОЛ", in.mol(), x -> x.mol, (x, v) -> x.mol = v, p, filled, candidates);
            field("IBAN", in.iban() == null ? null : in.iban().replace(" ", "").toUpperCase(Locale.ROOT),
                    x -> x.bankAccount, (x, v) -> x.bankAccount = v, p, filled, candidates);
            field("телефон", in.phone(), x -> x.phone, (x, v) -> x.phone = v, p, filled, candidates);
            field("имейл", in.email(), x -> x.email, (x, v) -> x.email = v, p, filled, candidates);
            field("адрес на управление", in.registeredAddress(), x -> x.registeredAddress, (x, v) -> x.registeredAddress = v,
                    p, filled, candidates);
            field("номер по БАБХ", in.foodAgencyNumber(), x -> x.foodAgencyNumber, (x, v) -> x.foodAgencyNumber = v,
                    p, filled, candidates);
            field("втори телефон", in.phoneSecond(), x -> x.phoneSecond, (x, v) -> x.phoneSecond = v, p, filled, candidates);
            field("лице за контакт", in.contactPerson(), x -> x.contactPerson, (x, v) -> x.contactPerson = v,
                    p, filled, candidates);
            field("банка", in.bankName(), x -> x.bankName, (x, v) -> x.bankName = v, p, filled, candidates);
            field("BIC", in.bic(), x -> x.bic, (x, v) -> x.bic = v, p, filled, candidates);
            field("уебсайт", in.website(), x -> x.website, (x, v) -> x.website = v, p, filled, candidates);
            return new EnrichView(card(p), filled, candidates, List.of(), List.of());
        }
    }

    /** No registry is reachable from here: the card is marked as checked and left as it is. */
    private Object applyLookup(Req req) {
        UUID id = req.uuidVar("id");
        synchronized (store) {
            Store.Partner p = partner(id);
            p.registryCheckedAt = store.now();
            return new EnrichView(card(p), List.of(), List.of(), List.of(), List.of());
        }
    }

    private static void field(String label, String value, Function<Store.Partner, String> get,
                              BiConsumer<Store.Partner, String> set, Store.Partner p,
                              List<String> filled, List<String> candidates) {
        if (!present(value)) return;
        String now = get.apply(p);
        if (!present(now)) {
            set.accept(p, value.trim());
            filled.add(label);
        } else if (!same(now, value)) {
            candidates.add(label + ": " + value.trim() + " (в картата: " + now + ")");
        }
    }

    private static boolean present(String s) {
        return s != null && !s.isBlank();
    }

    private static boolean same(String a, String b) {
        return a != null && b != null
                && a.trim().replaceAll("\\s+", " ").equalsIgnoreCase(b.trim().replaceAll("\\s+", " "));
    }

    private Store.Partner partner(UUID id) {
        Store.Partner p = store.partners.get(id);
        if (p == null) throw new NoSuchElementException("Няма партньор с id " + id);
        return p;
    }

    static PartnerCard card(Store.Partner p) {
        return new PartnerCard(p.id, p.name, p.supplier, p.eik, p.vatNumber, p.address, p.city, p.phone, p.email,
                p.bankAccount, p.phoneSecond, p.registryCheckedAt, p.foodAgencyNumber, p.mol, p.registeredAddress);
    }
}
