/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * One read document, as the model gives it. Numbers and dates stay text (the caller parses them); a line's
 * {@code place} is the {@link Places} text of its box on the picture. {@code rotation} is how many degrees
 * clockwise the picture must be turned to stand upright (see {@link ImageOrientation#rotate}).
 * The JSON field names are the component names.
 */
public record RecognizedInvoice(String supplierName, String supplierEik, String supplierVatNumber,
                                String invoiceNumber, String invoiceDate, String deliveryDate, String currency,
                                List<RecognizedLine> lines, String totalExclVat, String totalVat,
                                String totalInclVat, String notes, String confidence,
                                String documentType, SupplierDetails supplierDetails,
                                Integer pageNumber, Integer pageCount, String carriedOver, Boolean documentEnds,
                                Integer rotation, DocumentClassification classification) {

    /** The read without the page, supplier-card and classification fields. */
    public RecognizedInvoice(String supplierName, String supplierEik, String supplierVatNumber,
                             String invoiceNumber, String invoiceDate, String deliveryDate, String currency,
                             List<RecognizedLine> lines, String totalExclVat, String totalVat,
                             String totalInclVat, String notes, String confidence) {
        this(supplierName, supplierEik, supplierVatNumber, invoiceNumber, invoiceDate, deliveryDate, currency,
                lines, totalExclVat, totalVat, totalInclVat, notes, confidence,
                null, null, null, null, null, null, null, null);
    }

    /** A pest-control (ДДД) protocol is recognised by its classification. */
    @JsonIgnore
    public boolean isPestControlProtocol() {
        return classification != null;
    }

    /**
     * The read as it stands on the picture after that picture was turned {@code degrees} clockwise
     * (rounded to quarter turns): every line's place is turned with it and the rotation is cleared.
     */
    public RecognizedInvoice turned(int degrees) {
        int quarters = ImageOrientation.quarterTurns(degrees);
        List<RecognizedLine> moved = lines;
        if (quarters != 0 && lines != null) {
            moved = new ArrayList<>();
            for (RecognizedLine line : lines) {
                moved.add(line == null ? null : line.at(Places.turned(line.place(), quarters)));
            }
        }
        return new RecognizedInvoice(supplierName, supplierEik, supplierVatNumber, invoiceNumber, invoiceDate,
                deliveryDate, currency, moved, totalExclVat, totalVat, totalInclVat, notes, confidence,
                documentType, supplierDetails, pageNumber, pageCount, carriedOver, documentEnds, null,
                classification);
    }

    /** One goods line; {@code lineNumber} is the number printed on the paper. */
    public record RecognizedLine(String name, String barcode, String quantity, String unit, String unitPriceExclVat,
                                 String vatPercent, String lineTotalInclVat, String batchNumber, String expiryDate,
                                 String place, String lineNumber) {

        RecognizedLine at(String newPlace) {
            return new RecognizedLine(name, barcode, quantity, unit, unitPriceExclVat, vatPercent,
                    lineTotalInclVat, batchNumber, expiryDate, newPlace, lineNumber);
        }
    }

    /** What the paper prints about the supplier, beyond name and numbers. */
    public record SupplierDetails(String address, String city, String mol, String iban, String phone, String email,
                                  String registeredAddress, String foodAgencyNumber, String phoneSecond,
                                  String contactPerson, String bankName, String bic, String website) {
    }

    /** The fields of a pest-control (ДДД) protocol. */
    public record DocumentClassification(String contractorName, String contractorEik, String date,
                                         String treatmentType, String protocolNumber, String treatedAreas,
                                         String preparations, String nextVisitDate, String notes) {
    }
}
