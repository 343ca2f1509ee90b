/*
 * Declares the HTTP calls to the service registered as product-service and the records their JSON
 * is read into or written from. Besides lookups by id, barcode, search text and document name, the
 * interface covers writes: purchase price changes, remembered supplier spellings and reports on
 * late merges. ProductView carries display helpers that build a full article name and a unit label
 * from its components, and CatalogView reuses the name logic by building a temporary ProductView.
 * The product path by id is bound twice, decoding the same response into ProductView and into
 * ArticleOriginView.
 */
package bg.market.purchase.client;

import bg.market.purchase.ai.ProductAttributes;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Feign клиент към product-service.
 */
@FeignClient(name = "product-service")
public interface ProductServiceClient {

    /** Приключените сливания на артикули. */
    @GetMapping("/api/products/merges/settled")
    List<SettledMergeView> settledMerges();

    /**
     * Identifies one settled merge by its own id and the two article ids involved.
     */
    record SettledMergeView(UUID id, UUID targetArticleId, UUID mergedArticleId) {}

    /**
     * Body of reportLateMerge: the reporting service's name and a map from a string key to an
     * integer count.
     */
    record LateMergeReport(String service, Map<String, Integer> moved) {}

    /** Докладва какво е преместено по сливане след приключването му. */
    @PostMapping("/api/products/merges/{id}/late")
    void reportLateMerge(@PathVariable("id") UUID id, @RequestBody LateMergeReport report);

    /**
     * Shares its path with origin; this binding reads the response as ProductView.
     */
    @GetMapping("/api/products/{id}")
    ProductView getById(@PathVariable("id") UUID id);

    /** Променя доставната цена на артикул. */
    @PatchMapping("/api/products/{id}/purchase-price")
    ProductView updatePurchasePrice(
            @PathVariable("id") UUID id, @RequestBody UpdatePurchasePriceRequest request);

    /**
     * The query text is sent as the q parameter as given; the client does no trimming or length
     * check.
     */
    @GetMapping("/api/products/search")
    List<ProductView> search(@RequestParam("q") String query);

    @GetMapping("/api/products/by-barcode/{code}")
    ProductView findByBarcode(@PathVariable("code") String code);

    /** Артикулът по името му в документ, по желание за даден доставчик. */
    @GetMapping("/api/products/by-document-name")
    SupplierNameView byDocumentName(@RequestParam("name") String name,
                                    @RequestParam(value = "supplierId", required = false) UUID supplierId);

    /** Запаметява документното име на доставчика за артикула. */
    @PostMapping("/api/products/{id}/supplier-names")
    SupplierNameView rememberName(@PathVariable("id") UUID id,
                                  @RequestBody RememberNameRequest request);

    /** Експорт на запомнените имена от документите на доставчиците. */
    @GetMapping("/api/products/supplier-names-export")
    List<ExportedSpellingView> supplierNamesExport();

    /** Активните артикули в каталожен вид. */
    @GetMapping("/api/products/active")
    List<CatalogView> activeCatalog();

    /** Групите артикули. */
    @GetMapping("/api/article-groups")
    List<GroupView> articleGroups();

    /**
     * parentId and sortOrder are boxed, so either may be null.
     */
    record GroupView(UUID id, String name, UUID parentId, Integer sortOrder) {}

    /** Опаковките на артикула. */
    @GetMapping("/api/products/{id}/bundles")
    List<BundleView> bundles(@PathVariable("id") UUID id);

    record BundleView(UUID id, UUID parentArticleId, String unitOfMeasure,
                      Integer quantityPerBundle, boolean active) {}

    /** Производителят и произходът на артикула. */
    @GetMapping("/api/products/{id}")
    ArticleOriginView origin(@PathVariable("id") UUID id);

    /**
     * Narrow view of the product response; weighted is a plain boolean, so an absent value reads
     * as false.
     */
    record ArticleOriginView(UUID id, String name, String manufacturerName,
                             String countryOfOrigin, String unitOfMeasure, boolean weighted) {}

    record ExportedSpellingView(UUID supplierId, String supplierName, String documentName,
                                String articleName, String barcode) {}

    /**
     * Body of rememberName: the spelling from the document plus the supplier it belongs to, both
     * by id and by name.
     */
    record RememberNameRequest(String documentName, UUID supplierId, String supplierName) {}

    /**
     * A remembered document spelling linked to an article and a supplier, with the counters
     * timesSeen and similarity as returned by the server.
     */
    record SupplierNameView(UUID id, UUID articleId, String articleName, UUID supplierId,
                            String supplierName, String documentName, int timesSeen,
                            double similarity) {

        /** Без сходство — приема се пълно съвпадение (1.0). */
        public SupplierNameView(UUID id, UUID articleId, String articleName, UUID supplierId,
                                String supplierName, String documentName, int timesSeen) {
            this(id, articleId, articleName, supplierId, supplierName, documentName, timesSeen, 1.0);
        }
    }

    record UpdatePurchasePriceRequest(
            BigDecimal newPurchasePrice,
            String performedBy,
            String reason) {}

    /**
     * Row of activeCatalog; unlike ProductView it has no VAT rate but carries group names and the
     * composite and active flags.
     */
    record CatalogView(UUID id, String name, BigDecimal purchasePrice, Integer pluCode,
                       List<String> barcodes, boolean weighted, String unitOfMeasure,
                       List<String> groupNames, boolean composite, boolean active,
                       String brand, BigDecimal weight, String weightUnit,
                       BigDecimal percent, String specification) {

        /** Първата група или null. */
        public String firstGroup() {
            // Returns null both for a null and for an empty list, so callers handle one missing
            // case.
            return groupNames == null || groupNames.isEmpty() ? null : groupNames.get(0);
        }

        /** Пълното име, построено като при {@link ProductView#fullName()}. */
        public String fullName() {
            // Copies the catalogue fields into a ProductView with vatPercent null; fullName never
            // reads the VAT rate, so the text equals that of a ProductView with the same fields.
            return new ProductView(id, name, purchasePrice, null, pluCode, barcodes, weighted,
                    unitOfMeasure, brand, weight, weightUnit, percent, specification).fullName();
        }

        /** Мерната единица като текст. */
        public String unitText() {
            // Weighted articles always show kilograms whatever unitOfMeasure holds; this label has
            // no trailing dot, unlike ProductView.unitLabel().
            if (weighted) return "кг";
            if (unitOfMeasure == null || unitOfMeasure.isBlank()) return "бр.";
            return switch (unitOfMeasure) {
                case "KILOGRAM" -> "кг";
                case "GRAM" -> "г";
                case "LITER" -> "л";
                case "MILLILITER" -> "мл";
                case "METER" -> "м";
                case "PIECE" -> "бр.";
                case "PACK" -> "стек";
                case "CARTON" -> "кашон";
                // An unknown code is returned unchanged, so a code such as BOX is shown as BOX.
                default -> unitOfMeasure;
            };
        }
    }

    /**
     * Full product view; the helpers below read only name, brand, weight, weightUnit, percent,
     * specification, barcodes, weighted and unitOfMeasure.
     */
    record ProductView(UUID id, String name, BigDecimal purchasePrice,
                       BigDecimal vatPercent, Integer pluCode, List<String> barcodes,
                       boolean weighted, String unitOfMeasure, String brand,
                       BigDecimal weight, String weightUnit, BigDecimal percent, String specification) {

        /** Само с основните полета. */
        public ProductView(UUID id, String name, BigDecimal purchasePrice, BigDecimal vatPercent) {
            // Uses an empty barcode list rather than null and marks the article as not weighted,
            // so firstBarcode returns null and unitLabel returns pieces.
            this(id, name, purchasePrice, vatPercent, null, List.of(), false, null,
                    null, null, null, null, null);
        }

        /** Без марка, грамаж, процент и спецификация. */
        public ProductView(UUID id, String name, BigDecimal purchasePrice, BigDecimal vatPercent,
                           Integer pluCode, List<String> barcodes, boolean weighted, String unitOfMeasure) {
            // Nulls the five descriptive components, so fullName returns just the trimmed name.
            this(id, name, purchasePrice, vatPercent, pluCode, barcodes, weighted, unitOfMeasure,
                    null, null, null, null, null);
        }

        /**
         * Името, допълнено с марката, грамажа, процента и спецификацията — всяко само ако
         * вече не е в името.
         */
        public String fullName() {
            // A null name counts as empty, so the result may consist only of the appended parts.
            String base = name == null ? "" : name.trim();
            // Lowercased with Locale.ROOT so the containment checks ignore case the same way under
            // any default locale; every check compares against the original name only, not against
            // parts appended here.
            String low = base.toLowerCase(java.util.Locale.ROOT);
            var sb = new StringBuilder(base);
            if (brand != null && !brand.isBlank()
                    && !low.contains(brand.trim().toLowerCase(java.util.Locale.ROOT))) {
                // Example: name Мляко with brand Верея gives Мляко Верея, while name Мляко Верея
                // leaves the brand out because it is already contained.
                sb.append(" ").append(brand.trim());
            }
            // Parses the size and percent already written in the base name, so a weight or percent
            // present there is not written a second time.
            var known = bg.market.purchase.ai.ProductAttributes.of(base);
            if (weight != null && !known.hasSize(weight, weightUnit)) {
                // stripTrailingZeros followed by toPlainString drops trailing zeros without
                // scientific notation, then the dot becomes a comma: 0.500 gives 0,5 and 500.00
                // gives 500, followed by the unit label such as г for GRAM.
                sb.append(" ").append(weight.stripTrailingZeros().toPlainString().replace('.', ','))
                        .append(" ").append(unitLabel(weightUnit));
            }
            if (percent != null && !known.hasPercent(percent)) {
                // Same number formatting as the weight, followed by a space and a percent sign:
                // 3.60 gives 3,6 %.
                sb.append(" ").append(percent.stripTrailingZeros().toPlainString().replace('.', ',')).append(" %");
            }
            if (specification != null && !specification.isBlank()
                    && !low.contains(specification.trim().toLowerCase(java.util.Locale.ROOT))) {
                sb.append(" ").append(specification.trim());
            }
            // The final trim removes the leading space left when the name was empty but some part
            // was appended.
            return sb.toString().trim();
        }

        /**
         * Maps unit codes to short labels; null gives an empty label and an unknown code is
         * returned unchanged.
         */
        private static String unitLabel(String unit) {
            if (unit == null) return "";
            return switch (unit) {
                case "GRAM" -> "г";
                case "KILOGRAM" -> "кг";
                case "MILLILITER" -> "мл";
                case "LITER" -> "л";
                case "PIECE" -> "бр.";
                case "METER" -> "м";
                case "PACK" -> "стек";
                case "CARTON" -> "кашон";
                default -> unit;
            };
        }

        /** Първият баркод или null. */
        public String firstBarcode() {
            return barcodes == null || barcodes.isEmpty() ? null : barcodes.get(0);
        }

        /** Мерната единица на артикула; „кг.“ за теглимите, „бр.“ когато липсва. */
        public String unitLabel() {
            // weighted takes precedence over unitOfMeasure and yields the label with a dot, a
            // different text from CatalogView.unitText().
            if (weighted) {
                return "кг.";
            }
            // Otherwise delegates to the static overload, which maps known codes and passes
            // unknown ones through.
            return unitOfMeasure == null || unitOfMeasure.isBlank() ? "бр." : unitLabel(unitOfMeasure);
        }
    }
}
