/*
 * Reads and changes consent to demand sharing through DemandShareService, and each endpoint
 * returns the service's status. Changing consent and erasing the contribution both require ADMIN
 * and record the caller's full name.
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.DemandShareDtos;
import bg.market.purchase.ordering.DemandShareService;
import bg.market.purchase.security.AuthenticatedUser;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/order-planning/sharing")
public class DemandShareController {

    private final DemandShareService sharing;

    public DemandShareController(DemandShareService sharing) {
        this.sharing = sharing;
    }

    @GetMapping
    public DemandShareDtos.Status status() {
        return sharing.status();
    }

    @PutMapping
    @PreAuthorize("hasRole('ADMIN')")
    public DemandShareDtos.Status update(
            @RequestBody DemandShareDtos.Update update,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // enabled can be null, so an empty body, or one without enabled, is refused with
        // IllegalArgumentException instead of being taken as true or false.
        if (update == null || update.enabled() == null) {
            throw new IllegalArgumentException("Посочи дали участваш.");
        }
        return sharing.setConsent(update.enabled(), user.fullName());
    }

    @PostMapping("/erase")
    @PreAuthorize("hasRole('ADMIN')")
    public DemandShareDtos.Status erase(@AuthenticationPrincipal AuthenticatedUser user) {
        // Takes no request body; the erase is attributed to the caller's full name.
        return sharing.eraseContribution(user.fullName());
    }
}
