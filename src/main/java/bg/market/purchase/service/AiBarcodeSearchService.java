/*
 * Finds barcode candidates for a product name through an external finder and stores each search
 * that reaches the finder as an AiBarcodeSearch row, whether it succeeds or fails. search cleans
 * the input, checks that the finder is configured and that the monthly quota remains, and then
 * calls the finder. candidatesOf reduces the raw result to at most five distinct numeric codes.
 * The row is then saved with token counts and raw JSON, and a response carrying quota usage is
 * returned.
 */
package bg.market.purchase.service;

import bg.market.ai.AiException;
import bg.market.ai.BarcodeFinder;
import bg.market.ai.FoundBarcodes;
import bg.market.purchase.ai.AiProperties;
import bg.market.purchase.domain.AiBarcodeSearch;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.AiBarcodeSearchRepository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AiBarcodeSearchService {

  /**
   * Used with matches(), so the whole cleaned code must be 8 to 14 digits.
   */
  private static final Pattern DIGITS = Pattern.compile("\\d{8,14}");

  private final AiBarcodeSearchRepository searches;
  private final AiInvoiceService readings;
  private final BarcodeFinder finder;
  private final AiProperties properties;
  private final ObjectMapper objectMapper;

  public AiBarcodeSearchService(AiBarcodeSearchRepository searches, AiInvoiceService readings,
      BarcodeFinder finder, AiProperties properties, ObjectMapper objectMapper) {
    this.searches = searches;
    this.readings = readings;
    this.finder = finder;
    this.properties = properties;
    this.objectMapper = objectMapper;
  }

  /**
   * noRollbackFor keeps the transaction committing while AiException propagates, so the error row
   * saved in the catch block is kept.
   */
  @Transactional(noRollbackFor = AiException.class) // a failed search is kept with its error
  public AiDtos.BarcodeCandidates search(String query, String brand, String by) {
    // Collapses runs of whitespace to single spaces, so '  мляко   прясно ' becomes 'мляко
    // прясно'.
    String name = query == null ? "" : query.trim().replaceAll("\\s+", " ");
    String label = (brand == null || brand.isBlank()) ? null : brand.trim();
    if (name.isBlank() && label == null)
      throw new AiException("Няма какво да се търси - напиши името на продукта.", false);
    // When only a brand is given, the brand becomes the search name and no separate brand is
    // passed to the finder.
    if (name.isBlank()) { name = label; label = null; }

    if (!finder.configured())
      throw new AiException(readings.status().message() == null
          ? "AI не е настроен на този сървър." : readings.status().message(), false);

    // A limit of zero or less turns the check off. With a limit of 100, 99 earlier scans pass and
    // the response reports 100, since it adds one for this search.
    long thisMonth = readings.status().scansThisMonth();
    if (properties.getMonthlyScanLimit() > 0 && thisMonth >= properties.getMonthlyScanLimit())
      throw new AiException("Месечният лимит от "
          + properties.getMonthlyScanLimit() + " разпознавания е изчерпан.", false);

    // Only the stored query is cut to 500 characters; the finder still receives the full name.
    AiBarcodeSearch row = AiBarcodeSearch.builder()
        .searchedAt(Instant.now())
        .searchedBy(by)
        .query(name.length() > 500 ? name.substring(0, 500) : name)
        .brand(label)
        .provider(finder.provider())
        .model(finder.model())
        .build();

    BarcodeFinder.Search out;
    try {
      out = finder.find(name, label);
    } catch (AiException e) {
      // The error text is cut to 1000 characters and saved, then the same exception is rethrown to
      // the caller.
      row.setError(e.getMessage().length() > 1000 ? e.getMessage().substring(0, 1000) : e.getMessage());
      searches.save(row);
      throw e;
    }

    List<AiDtos.BarcodeCandidate> shown = candidatesOf(out.found());
    // Stores the model the finder reports for this call, or the configured model when none is
    // reported.
    row.setModel(out.model() == null ? finder.model() : out.model());
    row.setInputTokens(out.inputTokens());
    row.setOutputTokens(out.outputTokens());
    row.setCacheReadTokens(out.cacheReadTokens());
    // found records how many candidates passed filtering, not how many the finder returned.
    row.setFound(shown.size());
    // A serialization failure leaves resultJson null instead of failing the search.
    try { row.setResultJson(objectMapper.writeValueAsString(out.found())); }
    catch (JsonProcessingException ignore) { row.setResultJson(null); }
    AiBarcodeSearch saved = searches.save(row);

    String note = out.found() == null ? null : out.found().note();
    // The fallback note is used only when no candidate survived and the finder gave no note of its
    // own.
    if (shown.isEmpty() && (note == null || note.isBlank()))
      note = "В интернет не беше намерена страница с баркода на „" + name + "“.";

    return new AiDtos.BarcodeCandidates(saved.getId(), name, label, shown, note,
        row.getModel(), thisMonth + 1, properties.getMonthlyScanLimit());
  }

  /**
   * Removes non-digits from each code, skips codes outside 8 to 14 digits and codes already kept,
   * and stops at five. For example, '380-0123 456 789' becomes the 13-digit '3800123456789' and is
   * kept. A missing certainty becomes 'doubtful', and blank text fields become null.
   */
  static List<AiDtos.BarcodeCandidate> candidatesOf(FoundBarcodes found) {
    List<AiDtos.BarcodeCandidate> shown = new ArrayList<>();
    if (found == null || found.candidates() == null) return shown;
    for (FoundBarcodes.FoundBarcode c : found.candidates()) {
      String code = c.code() == null ? "" : c.code().replaceAll("[^0-9]", "");
      if (!DIGITS.matcher(code).matches()) continue;
      if (shown.stream().anyMatch(s -> s.code().equals(code))) continue;
      shown.add(new AiDtos.BarcodeCandidate(code, blankToNull(c.name()), blankToNull(c.brand()),
          blankToNull(c.quantity()), blankToNull(c.shop()), blankToNull(c.url()),
          c.certainty() == null ? "doubtful" : c.certainty()));
      if (shown.size() == 5) break;
    }
    return shown;
  }

  private static String blankToNull(String s) { return s == null || s.isBlank() ? null : s.trim(); }
}
