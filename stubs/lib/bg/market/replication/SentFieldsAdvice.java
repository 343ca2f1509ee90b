/*
 * Stand-in for the maker's replication core (bg.market.replication), which is not in this repository.
 */
package bg.market.replication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/** Reads the keys of a {@link KeepsUnsent} body before it is bound, for {@link SentFields#current()}. */
@ControllerAdvice
public class SentFieldsAdvice extends RequestBodyAdviceAdapter {

    private final ObjectMapper mapper;

    public SentFieldsAdvice(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public boolean supports(MethodParameter parameter, Type targetType,
                            Class<? extends HttpMessageConverter<?>> converterType) {
        return parameter.hasParameterAnnotation(KeepsUnsent.class);
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage message, MethodParameter parameter, Type targetType,
                                           Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        byte[] body = message.getBody().readAllBytes();
        Set<String> keys = new LinkedHashSet<>();
        if (body.length > 0) {
            JsonNode tree = mapper.readTree(body);
            if (tree != null && tree.isObject()) tree.fieldNames().forEachRemaining(keys::add);
        }
        SentFields.remember(keys);
        return new HttpInputMessage() {
            @Override
            public InputStream getBody() {
                return new ByteArrayInputStream(body);
            }

            @Override
            public HttpHeaders getHeaders() {
                return message.getHeaders();
            }
        };
    }
}
