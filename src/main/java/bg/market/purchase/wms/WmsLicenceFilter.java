/*
 * Refuses every request to the WMS endpoints with a 403 JSON body unless WmsLicence.allowed()
 * reports true. Requests to any other path skip this filter entirely.
 */
package bg.market.purchase.wms;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.regex.Pattern;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Enforces the licence on the WMS-specific endpoints: without it, every
 * request to them gets this refusal with HTTP 403.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
public class WmsLicenceFilter extends OncePerRequestFilter {

    /** The refusal message. */
    static final String WORDS = "Тази част е само за складова инсталация с лиценз WMS.";

    /**
     * The whole path must match. For example, /api/purchase-invoices/7/wms and
     * /api/purchase-invoices/wms/sscc/X are filtered, but /api/purchase-invoices/7/lines is not.
     */
    private static final Pattern WMS_PATHS = Pattern.compile(
            "/api/purchase-orders/wms-collection"
                    + "|/api/purchase-invoices/[^/]+/(?:wms|wms-import)"
                    + "|/api/purchase-invoices/[^/]+/lines/[^/]+/wms"
                    + "|/api/purchase-invoices/wms(?:/.*)?");

    private final WmsLicence licence;

    public WmsLicenceFilter(WmsLicence licence) {
        this.licence = licence;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // paths are matched without the context path
        return !WMS_PATHS.matcher(request.getRequestURI().substring(request.getContextPath().length())).matches();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // allowed() reads the licence file on every call, so a change to that file takes effect on
        // the next matched request.
        if (licence.allowed()) {
            chain.doFilter(request, response);
            return;
        }
        // The refusal is written directly and the chain is not called, so the controller never
        // runs.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE + ";charset=" + StandardCharsets.UTF_8.name());
        // The body is assembled by hand. WORDS contains no quotes or backslashes, so it needs no
        // JSON escaping.
        byte[] body = ("{\"timestamp\":\"" + Instant.now() + "\",\"message\":\"" + WORDS + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count. The Cyrillic message takes
        // two bytes per letter.
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }
}
