/*
 * STAND-IN, not product code. The product-service endpoints that purchase-service's
 * ProductServiceClient calls: products (one superset JSON for getById and origin), the active
 * catalog, search, by-barcode, remembered supplier spellings, purchase-price changes, article
 * groups, bundles and settled merges with their late reports, answered from and written to Store.
 */
package bg.market.stubs;

import bg.market.stubs.StubServer.Req;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;

final class ProductApi {

    /** GET /api/products/{id}: ProductView and ArticleOriginView in one; also the search rows. */
    record ProductCard(UUID id, String name, BigDecimal purchasePrice, BigDecimal vatPercent, Integer pluCode,
                       List<String> barcodes, boolean weighted, String unitOfMeasure, String brand, BigDecimal weight,
                       String weightUnit, BigDecimal percent, String specification, String manufacturerName,
                       String countryOfOrigin) {}

    record CatalogView(UUID id, String name, BigDecimal purchasePrice, Integer pluCode, List<String> barcodes,
                       boolean weighted, String unitOfMeasure, List<String> groupNames, boolean composite,
                       boolean active, String brand, BigDecimal weight, String weightUnit, BigDecimal percent,
                       String specification) {}

    record GroupView(UUID id, String name, UUID parentId, Integer sortOrder) {}

    record BundleView(UUID id, UUID parentArticleId, String unitOfMeasure, Integer quantityPerBundle, boolean active) {}

    record SettledMergeView(UUID id, UUID targetArticleId, UUID mergedArticleId) {}

    record LateMergeReport(String service, Map<String, Integer> moved) {}

    record UpdatePurchasePriceRequest(BigDecimal newPurchasePrice, String performedBy, String reason) {}

    record RememberNameRequest(String documentName, UUID supplierId, String supplierName) {}

    record SupplierNameView(UUID id, UUID articleId, String articleName, UUID supplierId, String supplierName,
                            String documentName, int timesSeen, double similarity) {}

    /** Below this a remembered spelling is not offered as a fuzzy match. */
    static final double FUZZY_FLOOR = 0.75;

    private final Store store;

    ProductApi(Store store) {
        this.store = store;
    }

    void register(StubServer server) {
        server.route("GET", "/api/products/merges/settled", r -> settledMerges());
        server.route("POST", "/api/products/merges/{id}/late", this::lateMerge);
        server.route("GET", "/api/products/active", r -> activeCatalog());
        server.route("GET", "/api/products/search", this::search);
        server.route("GET", "/api/products/by-barcode/{code}", this::byBarcode);
        server.route("GET", "/api/products/by-document-name", this::byDocumentName);
        server.route("GET", "/api/products/{id}", this::getById);
        server.route("PATCH", "/api/products/{id}/purchase-price", this::updatePurchasePrice);
        server.route("POST", "/api/products/{id}/supplier-names", this::rememberName);
        server.route("GET", "/api/products/{id}/bundles", this::bundles);
        server.route("GET", "/api/article-groups", r -> groups());
    }

    private Object getById(Req req) {
        UUID id = req.uuidVar("id");
        synchronized (store) {
            return card(store.product(id));
        }
    }

    private Object activeCatalog() {
        synchronized (store) {
            List<CatalogView> out = new ArrayList<>();
            for (Store.Product p : store.products.values()) {
                if (!p.active) continue;
                out.add(new CatalogView(p.id, p.name, p.purchasePrice, p.pluCode, List.copyOf(p.barcodes), p.weighted,
                        p.unitOfMeasure, List.copyOf(p.groupNames), p.composite, p.active, p.brand, p.weight,
                        p.weightUnit, p.percent, p.specification));
            }
            return out;
        }
    }

    /** Active products whose name, brand, maker or barcode hold every word of the query. */
    private Object search(Req req) {
        String q = Store.normalize(req.required("q"));
        String[] words = q.isEmpty() ? new String[0] : q.split(" ");
        synchronized (store) {
            List<ProductCard> out = new ArrayList<>();
            if (words.length == 0) return out;
            for (Store.Product p : store.products.values()) {
                if (!p.active) continue;
                String text = Store.normalize(String.join(" ", Objects.toString(p.name, ""), Objects.toString(p.brand, ""),
                        Objects.toString(p.specification, ""), Objects.toString(p.manufacturerName, ""),
                        String.join(" ", p.barcodes), p.pluCode == null ? "" : p.pluCode.toString()));
                boolean all = true;
                for (String w : words) {
                    if (!text.contains(w)) {
                        all = false;
                        break;
                    }
                }
                if (all) out.add(card(p));
                if (out.size() >= 50) break;
            }
            return out;
        }
    }

    private Object byBarcode(Req req) {
        String code = req.var("code").trim();
        synchronized (store) {
            Store.Product found = null;
            for (Store.Product p : store.products.values()) {
                if (p.barcodes.contains(code) && (found == null || (!found.active && p.active))) found = p;
            }
            if (found == null) throw new NoSuchElementException("Няма артикул с баркод " + code);
            return card(found);
        }
    }

    private Object byDocumentName(Req req) {
        String name = Store.normalize(req.required("name"));
        UUID supplierId = req.uuidParam("supplierId");
        synchronized (store) {
            Store.SupplierName best = null;
            double bestScore = 0;
            for (Store.SupplierName sn : store.supplierNames) {
                if (supplierId != null && !supplierId.equals(sn.supplierId)) continue;
                if (!store.products.containsKey(sn.articleId)) continue;
                double score = sn.normalized.equals(name) ? 1.0 : similarity(sn.normalized, name);
                if (score > bestScore || (score == bestScore && best != null && sn.timesSeen > best.timesSeen)) {
                    best = sn;
                    bestScore = score;
                }
            }
            if (best == null || bestScore < FUZZY_FLOOR) {
                throw new NoSuchElementException("Няма запомнено име \u201E" + req.param("name") + "\u201C.");
            }
            return view(best, Math.round(bestScore * 1000) / 1000.0);
        }
    }

    private Object rememberName(Req req) throws Exception {
        UUID id = req.uuidVar("id");
        RememberNameRequest in = req.body(RememberNameRequest.class);
        String normalized = Store.normalize(in.documentName());
        if (normalized.isEmpty()) throw StubServer.badRequest("Липсва името от документа.");
        synchronized (store) {
            store.product(id);
            Store.SupplierName sn = null;
            for (Store.SupplierName x : store.supplierNames) {
                if (Objects.equals(x.supplierId, in.supplierId()) && x.normalized.equals(normalized)) sn = x;
            }
            if (sn == null) {
                sn = new Store.SupplierName();
                sn.id = UUID.randomUUID();
                sn.supplierId = in.supplierId();
                sn.normalized = normalized;
                store.supplierNames.add(sn);
            }
            if (!id.equals(sn.articleId)) sn.timesSeen = 0;
            sn.articleId = id;
            sn.documentName = in.documentName().trim();
            Store.Partner supplier = in.supplierId() == null ? null : store.partners.get(in.supplierId());
            sn.supplierName = in.supplierName() != null ? in.supplierName() : supplier == null ? null : supplier.name;
            sn.timesSeen++;
            return view(sn, 1.0);
        }
    }

    private Object updatePurchasePrice(Req req) throws Exception {
        UUID id = req.uuidVar("id");
        UpdatePurchasePriceRequest in = req.body(UpdatePurchasePriceRequest.class);
        if (in.newPurchasePrice() == null || in.newPurchasePrice().signum() < 0) {
            throw StubServer.badRequest("Новата доставна цена трябва да е 0 или повече.");
        }
        synchronized (store) {
            Store.Product p = store.product(id);
            store.priceChanges.add(new Store.PriceChange(id, p.purchasePrice, in.newPurchasePrice(),
                    in.performedBy() != null ? in.performedBy() : req.who(null), in.reason(), store.now()));
            p.purchasePrice = in.newPurchasePrice();
            return card(p);
        }
    }

    private Object bundles(Req req) {
        UUID id = req.uuidVar("id");
        synchronized (store) {
            List<BundleView> out = new ArrayList<>();
            for (Store.Bundle b : store.product(id).bundles) {
                out.add(new BundleView(b.id, b.parentArticleId, b.unitOfMeasure, b.quantityPerBundle, b.active));
            }
            return out;
        }
    }

    private Object groups() {
        synchronized (store) {
            List<GroupView> out = new ArrayList<>();
            for (Store.Group g : store.groups.values()) out.add(new GroupView(g.id, g.name, g.parentId, g.sortOrder));
            return out;
        }
    }

    private Object settledMerges() {
        synchronized (store) {
            List<SettledMergeView> out = new ArrayList<>();
            for (Store.Merge m : store.merges.values()) out.add(new SettledMergeView(m.id, m.targetArticleId, m.mergedArticleId));
            return out;
        }
    }

    private Object lateMerge(Req req) throws Exception {
        UUID id = req.uuidVar("id");
        LateMergeReport in = req.body(LateMergeReport.class);
        synchronized (store) {
            Store.Merge m = store.merges.get(id);
            if (m == null) throw new NoSuchElementException("Няма сливане с id " + id);
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("service", in.service());
            report.put("moved", in.moved() == null ? Map.of() : new LinkedHashMap<>(in.moved()));
            report.put("by", req.who(null));
            report.put("at", store.now());
            m.lateReports.add(report);
            return null;
        }
    }

    private SupplierNameView view(Store.SupplierName sn, double similarity) {
        Store.Product p = store.products.get(sn.articleId);
        return new SupplierNameView(sn.id, sn.articleId, p == null ? null : p.name, sn.supplierId, sn.supplierName,
                sn.documentName, sn.timesSeen, similarity);
    }

    static ProductCard card(Store.Product p) {
        return new ProductCard(p.id, p.name, p.purchasePrice, p.vatPercent, p.pluCode, List.copyOf(p.barcodes), p.weighted,
                p.unitOfMeasure, p.brand, p.weight, p.weightUnit, p.percent, p.specification, p.manufacturerName,
                p.countryOfOrigin);
    }

    /** Dice coefficient over letter pairs. */
    static double similarity(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return 0;
        Map<String, Integer> pairs = new HashMap<>();
        for (int i = 0; i + 1 < a.length(); i++) pairs.merge(a.substring(i, i + 2), 1, Integer::sum);
        int common = 0, total = Math.max(0, a.length() - 1) + Math.max(0, b.length() - 1);
        for (int i = 0; i + 1 < b.length(); i++) {
            String pair = b.substring(i, i + 2);
            Integer n = pairs.get(pair);
            if (n != null && n > 0) {
                common++;
                pairs.put(pair, n - 1);
            }
        }
        return total == 0 ? 0 : 2.0 * common / total;
    }
}
