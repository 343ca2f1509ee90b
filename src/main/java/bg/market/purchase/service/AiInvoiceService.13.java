package bg.market.purchase.service;
import bg.market.ai.ImageOrientation;
import bg.market.ai.RecognizedInvoice;
import bg.market.purchase.ai.AiProperties;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.AiPageLink;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import bg.market.purchase.repository.AiPageLinkRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import org.springframework.stereotype.Service;

@Service
public class AiInvoiceService {

    private final AiInvoiceScanRepository scanRepository;
    private final AiProperties properties;
    private final PurchaseInvoiceService purchaseInvoiceService;
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;
    private final ObjectMapper objectMapper;
    private AiPageLinkRepository pageLinks;

    /** Image bytes ready to keep or to send, with their media type. */
    record Prepared(byte[] bytes, String mediaType) {}

    /**
     * A photo whose long side is under 800 px gets a warning in front of the draft's
     * own warnings: small letters are easily misread by the model.
     */
    static AiDtos.InvoiceDraft warnIfSmall(AiDtos.InvoiceDraft draft, byte[] picture) {
        if (draft == null) {
            return null;
        }
        BufferedImage image = decode(picture);
        if (image == null || Math.max(image.getWidth(), image.getHeight()) >= 800) {
            return draft;
        }
        java.util.List<String> warnings = new java.util.ArrayList<>();
        warnings.add("Снимката е малка (" + image.getWidth() + "×" + image.getHeight()
                + " px) - буквите са на ръба на четимото и моделът може да ги обърка (ШПЕК/ШУНКА, 0/8). "
                + "Провери редовете и номера; следващия път снимай по-отблизо или сканирай на 300 dpi.");
        if (draft.warnings() != null) {
            warnings.addAll(draft.warnings());
        }
        return draft.withWarnings(warnings);
    }

    /**
     * The kept page: turned upright by its EXIF orientation and shrunk to the configured
     * maximum side. An upright JPG or PNG that is small enough is kept as it came.
     */
    Prepared prepare(byte[] original, String mediaType) {
        BufferedImage source = decode(original);
        if (source == null) {
            throw new IllegalArgumentException(
                    "Снимката не може да се прочете като изображение - използвай JPG или PNG (не HEIC или PDF).");
        }
        int maxSide = Math.max(400, properties.getMaxImageSide());
        int orientation = ImageOrientation.exifOrientation(original);
        if (ImageOrientation.needsTurning(orientation)) {
            BufferedImage turned = ImageOrientation.upright(source, orientation);
            return new Prepared(jpeg(Math.max(turned.getWidth(), turned.getHeight()) <= maxSide
                    ? turned : shrunk(turned, maxSide), 0.92f), "image/jpeg");
        }
        String format = formatOf(original);
        if (Math.max(source.getWidth(), source.getHeight()) <= maxSide && format != null) {
            return new Prepared(original, "png".equals(format) ? "image/png" : "image/jpeg");
        }
        return new Prepared(jpeg(shrunk(source, maxSide), 0.92f), "image/jpeg");
    }

    /**
     * Turns the scan's stored image by the rotation the model reported, so the stored
     * image and the read describe the same upright page.
     */
    private RecognizedInvoice keepUpright(AiInvoiceScan scan, RecognizedInvoice read) {
        Upright upright = upright(scan.getImage(), read);
        if (upright.image() != null) {
            scan.setImage(upright.image());
            scan.setImageBytes(upright.image().length);
            scan.setImageMediaType("image/jpeg");
        }
        return upright.read();
    }

    /** The turned image (null when nothing was turned) and the read adjusted to it. */
    record Upright(byte[] image, RecognizedInvoice read) {}

    private Upright upright(byte[] image, RecognizedInvoice read) {
        Integer rotation = read == null ? null : read.rotation();
        if (rotation == null || ((rotation % 360) + 360) % 360 == 0 || image == null || image.length == 0) {
            return new Upright(null, read);
        }
        BufferedImage source = decode(image);
        if (source == null) {
            return new Upright(null, read);
        }
        BufferedImage turned = ImageOrientation.rotate(source, rotation);
        if (turned == source) {
            return new Upright(null, read);
        }
        return new Upright(jpeg(turned, 0.92f), read.turned(rotation));
    }

    Prepared recognitionCopy(byte[] kept, String mediaType) {
        int side = Math.max(400, properties.getRecognitionSide());
        BufferedImage source = decode(kept);
        String type = mediaType == null || mediaType.isBlank() ? "image/jpeg" : mediaType;
        if (source == null || Math.max(source.getWidth(), source.getHeight()) <= side) {
            return new Prepared(kept, type);
        }
        return new Prepared(jpeg(shrunk(source, side), 0.9f), "image/jpeg");
    }

    private static BufferedImage decode(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException unreadable) {
            return null;
        }
    }

    private static String formatOf(byte[] bytes) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            String name = readers.next().getFormatName().toLowerCase(Locale.ROOT);
            return name.equals("jpeg") || name.equals("jpg") ? "jpeg" : name.equals("png") ? "png" : null;
        } catch (IOException unreadable) {
            return null;
        }
    }

    /** Shrinks by successive halvings and one final bicubic step, so large text does not alias. */
    static BufferedImage shrunk(BufferedImage source, int maxSide) {
        int longEdge = Math.max(source.getWidth(), source.getHeight());
        double scale = Math.min(1.0, maxSide / (double) longEdge);
        int targetW = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int targetH = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage current = source;
        while (current.getWidth() > targetW * 2 || current.getHeight() > targetH * 2) {
            current = resized(current, Math.max(targetW, current.getWidth() / 2),
                    Math.max(targetH, current.getHeight() / 2));
        }
        return current.getWidth() == targetW && current.getHeight() == targetH
                && current.getType() == BufferedImage.TYPE_INT_RGB
                ? current : resized(current, targetW, targetH);
    }

    private static BufferedImage resized(BufferedImage from, int w, int h) {
        BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(from, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        return target;
    }

    private static byte[] jpeg(BufferedImage image, float quality) {
        try {
            BufferedImage rgb = image.getType() == BufferedImage.TYPE_INT_RGB
                    ? image
                    : resized(image, image.getWidth(), image.getHeight()); // flattens alpha onto white
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(rgb, null, null), param);
            } finally {
                writer.dispose();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Снимката не можа да се преобразува: " + e.getMessage(), e);
        }
    }

    AiInvoiceScan findScan(UUID id) {
        return scanRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Разпознаването не е намерено: " + id));
    }

    AiInvoiceScan lockScan(UUID id) {
        return scanRepository.lockById(id)
                .orElseThrow(() -> new NoSuchElementException("Разпознаването не е намерено: " + id));
    }

    /** A locked document: the head and its continuation pages. */
    record DocumentRows(AiInvoiceScan head, List<AiInvoiceScan> pages) {

        List<UUID> pageIds() {
            return pages.stream().map(AiInvoiceScan::getId).toList();
        }
    }

    /**
     * Locks a document's head and pages together; fails when the set of pages changed
     * elsewhere in the meantime.
     */
    DocumentRows lockDocument(UUID id) {
        List<AiInvoiceScan> rows = scanRepository.lockDocument(id);
        AiInvoiceScan head = rows == null ? null
                : rows.stream().filter(r -> id.equals(r.getId())).findFirst().orElse(null);
        if (head == null) {
            throw new NoSuchElementException("Разпознаването не е намерено: " + id);
        }
        List<AiInvoiceScan> pages = rows.stream().filter(r -> id.equals(r.getContinuationOf())).toList();
        // The locked pages must be exactly the document's current page ids.
        java.util.Set<UUID> held = new java.util.HashSet<>();
        pages.forEach(p -> held.add(p.getId()));
        List<UUID> now = scanRepository.pageIdsOf(id);
        if (!held.equals(new java.util.HashSet<>(now == null ? List.of() : now))) {
            throw new StaleDraftException("Страниците на документа се промениха в същия момент на друго място - "
                    + "нищо не е направено. Документът е показан наново, както е сега; опитай пак.");
        }
        return new DocumentRows(head, pages);
    }

    /** The pages of a document: the head plus its continuations. */
    int pageCount(AiInvoiceScan head) {
        return 1 + scanRepository.findByContinuationOfOrderByPageNoAsc(head.getId()).size();
    }

    AiDtos.ScanResponse toResponse(AiInvoiceScan scan) {
        return toResponse(scan, null, null);
    }

    private AiDtos.ScanResponse toResponse(AiInvoiceScan scan,
                                           java.util.Map<UUID, List<AiInvoiceScan>> pagesByHead,
                                           java.util.Map<UUID, AiPageLink> suggestionByPage) {
        AiDtos.InvoiceDraft draft = draftOf(scan);
        AiDtos.ScanResponse response = new AiDtos.ScanResponse(scan.getId(), scan.getScannedAt(),
                scan.getScannedBy(), scan.getSource(), scan.getStatus(), scan.getProvider(), scan.getModel(),
                scan.getInputTokens(), scan.getOutputTokens(), scan.getCacheReadTokens(),
                draft, scan.getError(), enteredAs(scan),
                scan.getApprovedBy(), scan.getApprovedAt(), scan.getNote(),
                scan.getEditedJson() != null, scan.getEditedBy(), scan.getEditedAt(),
                scan.getDocumentFile(), null, scan.getBatchId(), scan.getBatchIndex(),
                scan.getOriginalName(), scan.getContinuationOf(), scan.getPageNo(), List.of(), null);
        // Only a head lists its pages: itself as page 1, then its continuations by page number.
        List<AiDtos.PageRef> pages = List.of();
        if (scan.getContinuationOf() == null) {
            List<AiInvoiceScan> joined = pagesByHead != null
                    ? pagesByHead.getOrDefault(scan.getId(), List.of())
                    : scanRepository.findByContinuationOfOrderByPageNoAsc(scan.getId());
            if (joined != null && !joined.isEmpty()) {
                List<AiDtos.PageRef> refs = new java.util.ArrayList<>();
                refs.add(new AiDtos.PageRef(scan.getId(), 1, scan.getOriginalName(), scan.getImage() != null));
                joined.stream()
                        .sorted(java.util.Comparator.comparingInt(p -> p.getPageNo() == null
                                ? Integer.MAX_VALUE : p.getPageNo()))
                        .forEach(p -> refs.add(new AiDtos.PageRef(p.getId(),
                                p.getPageNo() == null ? refs.size() + 1 : p.getPageNo(),
                                p.getOriginalName(), p.getImage() != null)));
                pages = refs;
            }
        }
        AiDtos.PageSuggestion suggestion = null;
        // A page suggestion is shown only for a recognized or failed, finished, single-page head;
        // a prefetched map is used when given, otherwise the open suggestion is looked up.
        boolean waiting = scan.getStatus() == AiInvoiceScan.Status.RECOGNIZED
                || scan.getStatus() == AiInvoiceScan.Status.FAILED;
        if (pageLinks != null && waiting && !unfinished(scan)
                && scan.getContinuationOf() == null && pages.isEmpty()) {
            AiPageLink link = suggestionByPage != null
                    ? suggestionByPage.get(scan.getId())
                    : pageLinks.findByPageScanIdOrderByCreatedAtDesc(scan.getId()).stream()
                    .filter(l -> l.getStatus() == AiPageLink.Status.SUGGESTED)
                    .filter(l -> headOpen(l.getHeadScanId()))
                    .findFirst().orElse(null);
            suggestion = AiPagesService.suggestion(link, objectMapper);
        }
        return response.withPages(pages, suggestion)
                .withUnfinished(unfinishedState(scan, false, joinedOf(scan, pagesByHead)))
                .withFiled(filingOf(scan));
    }

    private List<AiInvoiceScan> joinedOf(AiInvoiceScan scan, java.util.Map<UUID, List<AiInvoiceScan>> pagesByHead) {
        if (scan.getContinuationOf() != null || !unfinished(scan)) {
            return List.of();
        }
        List<AiInvoiceScan> joined = pagesByHead != null
                ? pagesByHead.get(scan.getId())
                : scanRepository.findByContinuationOfOrderByPageNoAsc(scan.getId());
        return joined == null ? List.of() : joined;
    }

    /**
     * The state of an unfinished approval, read off the record and the invoice.
     *
     * <p>When the warehouse cannot be asked, {@code booked} stays as known from the
     * invoice lines (possibly null), never false.
     */
    private AiDtos.UnfinishedApproval unfinishedState(AiInvoiceScan scan, boolean askWarehouse,
            List<AiInvoiceScan> joined) {
        if (!unfinished(scan)) {
            return null;
        }
        PurchaseInvoice invoice = purchaseInvoiceRepository.findById(scan.getPurchaseInvoiceId()).orElse(null);
        boolean resolved = invoice != null && invoice.getStatus() == PurchaseInvoiceStatus.RESOLVED;
        Boolean booked = null;
        PurchaseInvoiceService.DeliveryLots lots = null;
        if (invoice != null) {
            if (resolved || invoice.getLines().stream().anyMatch(l -> l.getInventoryBatchId() != null)) {
                booked = Boolean.TRUE;
            }
            if (askWarehouse && !resolved) {
                try {
                    lots = purchaseInvoiceService.lotsOf(invoice);
                    booked = Boolean.TRUE.equals(booked) || lots.any();
                } catch (RuntimeException unanswered) {
                    lots = null; // "не знам" - не се тълкува като "не е оприходено"
                }
            }
        }
        Instant settlesAt = holdOf(scan);
        UUID failedId = scan.getApprovalFailedLineId();
        PurchaseInvoiceLine failed = invoice == null || failedId == null ? null
                : invoice.getLines().stream().filter(l -> failedId.equals(l.getId())).findFirst().orElse(null);
        // The failed line can be left out only when the warehouse answered that it is not booked,
        // nothing holds the invoice, it is not resolved and other lines remain.
        boolean leaveOut = failed != null && lots != null && !lots.booked(failed)
                && settlesAt == null && !resolved && invoice.getLines().size() > 1;
        // The document's own unfinished pages are reported along with it.
        List<UUID> ownPages = new java.util.ArrayList<>();
        List<Integer> ownPageNos = new java.util.ArrayList<>();
        for (AiInvoiceScan page : joined == null ? List.<AiInvoiceScan>of() : joined) {
            if (unfinished(page)) {
                ownPages.add(page.getId());
                ownPageNos.add(page.getPageNo());
            }
        }
        return new AiDtos.UnfinishedApproval(scan.getPurchaseInvoiceId(), scan.getApprovalStartedAt(),
                scan.getApprovalStartedBy(), scan.getApprovalFailedAt(), scan.getApprovalFailure(),
                booked, resolved, !resolved && !Boolean.TRUE.equals(booked) && settlesAt == null,
                invoice == null ? null : invoice.getInvoiceNumber(),
                invoice == null ? 0 : invoice.getLines().size(),
                invoice == null ? null : invoice.getAmount(),
                unfinishedSentence(scan, invoice, booked, resolved, settlesAt, failed, leaveOut, ownPageNos),
                settlesAt, failed == null ? null : failed.getId(),
                failed == null ? null : failed.getArticleName(), leaveOut, ownPages);
    }

}
