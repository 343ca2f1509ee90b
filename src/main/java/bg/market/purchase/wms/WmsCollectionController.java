/*
 * Exposes the WMS collection as one POST endpoint for warehouse and admin users. It takes a single
 * ISO date (yyyy-MM-dd) and returns the drafts saved for that day, plus the needed positions that
 * have no supplier. All the work is done in WmsCollectionService.collect.
 */
package bg.market.purchase.wms;

import bg.market.purchase.security.AuthenticatedUser;

import java.time.LocalDate;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/purchase-orders")
public class WmsCollectionController {

    private final WmsCollectionService service;

    public WmsCollectionController(WmsCollectionService service) {
        this.service = service;
    }

    /** POST /api/purchase-orders/wms-collection?date=YYYY-MM-DD */
    @PostMapping("/wms-collection")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public WmsCollectionDtos.Result collect(
            @RequestParam("date") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The caller's full name becomes the author of every draft the run saves. Conflicts and
        // Feign errors thrown inside collect propagate out of this method for this package's
        // exception handler to map.
        return service.collect(date, user.fullName());
    }
}
