package bg.market.purchase.config;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Inter-service authorization for Feign calls out of purchase-service.
 *
 * <ul>
 *   <li>GET reads into product-, inventory- and sales-service always
 *       authenticate as this service's own identity via
 *       {@link ServiceCallToken}.</li>
 *   <li>Calls without a live HTTP request use the service identity only
 *       inside a {@link ServiceCallToken#asService} bracket; otherwise no
 *       header is added.</li>
 *   <li>Everything else forwards the caller's own Authorization header.</li>
 * </ul>
 */
@Component
public class FeignAuthForwardingInterceptor implements RequestInterceptor {

    private final ServiceCallToken serviceToken;

    /** No-key form: without a {@link ServiceCallToken} only the caller's
     *  token is forwarded. */
    public FeignAuthForwardingInterceptor() {
        this(null);
    }

    @Autowired
    public FeignAuthForwardingInterceptor(ServiceCallToken serviceToken) {
        this.serviceToken = serviceToken;
    }

    @Override
    public void apply(RequestTemplate template) {
        // This check runs before the incoming request is looked at, so these reads carry the
        // service identity even when the caller sent a token. With no ServiceCallToken it never
        // applies.
        if (serviceToken != null && readsCosts(template)) {
            // Cost-bearing reads go out under this service's own identity.
            template.header(HttpHeaders.AUTHORIZATION, serviceToken.bearer());
            return;
        }
        // RequestContextHolder is bound to the thread. Scheduled jobs and worker pools outside a
        // servlet request see null here.
        ServletRequestAttributes attrs =
                (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attrs == null) {
            // Background caller: service identity only inside an
            // asService bracket, otherwise nothing to forward.
            if (serviceToken != null && ServiceCallToken.active()) {
                template.header(HttpHeaders.AUTHORIZATION, serviceToken.bearer());
            }
            return;
        }
        String auth = attrs.getRequest().getHeader(HttpHeaders.AUTHORIZATION);
        // A caller without an Authorization header gets an unauthenticated outgoing call; nothing
        // is rejected here.
        if (auth != null) {
            template.header(HttpHeaders.AUTHORIZATION, auth);
        }
    }

    /** GET reads into product-, inventory- or sales-service, matched by the
     *  Feign target name. */
    static boolean readsCosts(RequestTemplate template) {
        // The method comparison ignores case, but target names must match exactly. A template with
        // no Feign target never matches.
        return "GET".equalsIgnoreCase(template.method())
                && template.feignTarget() != null
                && ("product-service".equals(template.feignTarget().name())
                    || "inventory-service".equals(template.feignTarget().name())
                    || "sales-service".equals(template.feignTarget().name()));
    }
}
