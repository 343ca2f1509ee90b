package bg.market.purchase.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Spring MVC asynchronous-request wiring for purchase-service.
 *
 * <p>Streamed responses (e.g. {@code SseEmitter}) hold the HTTP connection
 * open for a long time; {@link #STREAM_TIMEOUT_MS} raises the default async
 * timeout so long pauses between events do not cut the stream.
 */
@Configuration
public class WebAsyncConfig implements WebMvcConfigurer {

    /** 15 minutes. */
    static final long STREAM_TIMEOUT_MS = 15 * 60 * 1000L;

    @Override
    public void configureAsyncSupport(AsyncSupportConfigurer configurer) {
        // 15 × 60 × 1000 = 900000 ms. This applies to every MVC async request. An emitter built
        // with its own timeout overrides it.
        configurer.setDefaultTimeout(STREAM_TIMEOUT_MS);
    }
}
