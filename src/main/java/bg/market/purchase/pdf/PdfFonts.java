package bg.market.purchase.pdf;

import com.lowagie.text.pdf.BaseFont;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Общо зареждане на Unicode шрифт за PDF генериране (кирилица). */
final class PdfFonts {

    private static final Logger log = LoggerFactory.getLogger(PdfFonts.class);

    private PdfFonts() {
    }

    /**
     * Candidates are tried in order, and the first one that loads wins. A file that exists but
     * fails to load is logged and skipped. IDENTITY_H with embedding is what lets Cyrillic render.
     */
    static BaseFont loadUnicodeFont(String configuredFontPath) {
        // Опитваме конфигурирания път, после типични системни шрифтове (Windows / Linux).
        String[] candidatePaths = {configuredFontPath,
                "C:/Windows/Fonts/arial.ttf",
                "C:/Windows/Fonts/calibri.ttf",
                "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
                "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf"};
        for (String path : candidatePaths) {
            // The configured path may be null when nothing is set.
            if (path == null) continue;
            if (new File(path).isFile()) {
                try {
                    return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (Exception fontError) {
                    log.warn("Не успях да заредя шрифт от {}: {}", path, fontError.getMessage());
                }
            }
        }
        // Резервен вариант: Helvetica НЕ поддържа кирилица - но поне не гърми.
        // Кирилицата няма да се изобрази коректно; трябва да се конфигурира реален шрифт.
        log.warn("Не намерих Unicode шрифт - документът ще ползва Helvetica и кирилицата няма да се изобрази коректно.");
        try {
            // Last resort: standard Helvetica with CP1252, not embedded, so Cyrillic text will not
            // display. This throws only if even this fails.
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
        } catch (Exception e) {
            throw new IllegalStateException("Неуспешно зареждане дори на резервния Helvetica шрифт.", e);
        }
    }
}
