/*
 * Sets up one shared Spring Boot context for the integration tests: PostgreSQL with the schema
 * created and dropped with the context, and scheduled jobs kept from running through the listed
 * properties. STUBS is started when the class initializes, before Spring builds the context, so
 * stubs() can hand its port to the application as stubs.url. Every subclass talks to the same
 * server and the same store. bearer() signs in at that server and pdfText() reads PDFs, so tests
 * can authenticate and check generated documents.
 */
package bg.market.purchase;

import bg.market.stubs.StubServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The one Spring context of the suite: PostgreSQL database {@code test}, the stand-in server in-process,
 * scheduled work switched off by its own settings. Tokens come from the stand-in sign-in.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:postgresql://localhost:5432/${test.database:test}",
        "spring.jpa.hibernate.ddl-auto=create-drop",
        "purchase.order-planning.enabled=false",
        "purchase.ai-misses.initial-delay-ms=864000000",
        "article-merge.sweep-cron=-",
        "article-merge.sweep-after-start=P3650D"})
@AutoConfigureMockMvc
public abstract class IntegrationTest {

    // Static, so the server is running before Spring evaluates the dynamic property below.
    // Subclasses share it and its in-memory store, which is why tests lock on STUBS.store() when
    // they touch it.
    protected static final StubServer STUBS = StubServer.start(0, Path.of("stubs/data/shop.json"),
            "purchase-service-local-secret-change-me-0123456789");

    // findAndRegisterModules adds the Jackson modules found on the classpath, so types such as
    // java.time values can be serialized in request maps.
    protected static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules();

    @Autowired
    protected MockMvc mvc;

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) {
        // The supplier is evaluated when the context starts, so it reads the port the
        // already-running server actually bound.
        registry.add("stubs.url", () -> "http://localhost:" + STUBS.port());
    }

    /** The text of every page of a PDF, as OpenPDF extracts it. */
    protected static String pdfText(byte[] pdf) throws Exception {
        // OpenPDF numbers pages from 1, so the loop runs from 1 up to getNumberOfPages inclusive.
        PdfReader reader = new PdfReader(pdf);
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // The newline after each page keeps the last word of one page from running into the
            // first word of the next.
            text.append(extractor.getTextFromPage(page)).append('\n');
        }
        return text.toString();
    }

    /** {@code Bearer <token>} from the stand-in sign-in. */
    protected static String bearer(String username, String role) {
        // Any checked failure is rethrown unchecked, so tests can call bearer() inline inside
        // builder chains.
        try {
            // fullName is set to the username, so the signed-in user shows under the same name.
            String body = JSON.writeValueAsString(java.util.Map.of("username", username, "fullName", username, "role", role));
            HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://localhost:" + STUBS.port() + "/api/auth/token"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            // If the answer has no "token" field, get returns null and asText throws, and the
            // catch below wraps that failure.
            JsonNode token = JSON.readTree(answer.body()).get("token");
            return "Bearer " + token.asText();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
