package bg.market.purchase.wms;

import feign.FeignException;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Maps WMS-collection failures to readable messages. Scoped to the collection
 * controller and ordered ahead of the generic handlers, so a Feign error from
 * the inventory read is reported as a message about the warehouse.
 */
@RestControllerAdvice(basePackageClasses = WmsCollectionController.class)
@Order(Ordered.HIGHEST_PRECEDENCE)
public class WmsCollectionExceptionHandler {

    /**
     * The message names the blocking order and is shown as is.
     */
    @ExceptionHandler(WmsCollectionConflictException.class)
    public ResponseEntity<Object> conflict(WmsCollectionConflictException ex) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body(ex.getMessage()));
    }

    /**
     * Only 401 and 403 keep the warehouse's own status, so the client can tell a login problem
     * from a missing role.
     */
    @ExceptionHandler(FeignException.class)
    public ResponseEntity<Object> inventory(FeignException ex) {
        if (ex.status() == 401 || ex.status() == 403) {
            return ResponseEntity.status(ex.status()).body(body(ex.status() == 401
                    ? "Складът не прие входа - влезте отново."
                    : "Нямате право да виждате заявките на магазините."));
        }
        // Every other Feign failure becomes 502: the warehouse, not this service, failed.
        return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(body(
                "Складът не отговори - сборът не е направен. Опитайте пак."));
    }

    /**
     * LinkedHashMap keeps timestamp before message, the same shape as the licence filter's
     * refusal.
     */
    private static Map<String, Object> body(String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("timestamp", Instant.now().toString());
        body.put("message", message);
        return body;
    }
}
