/*
 * Starts a Spring Boot app that serves /greet on a free port and calls it through a Feign client
 * in the same context. A static counter records requests that reach the controller. The test
 * expects a valid name to round-trip, while a blank name is rejected with
 * ConstraintViolationException before any HTTP request is sent, so the count stays at 1.
 */
package com.github.valnorex.validationplus.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.ConstraintViolationException;
import javax.validation.constraints.NotBlank;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class FeignAssertConstraintValidatorTest {

    /**
     * Static so the controller and the test method read the same counter. It only goes up when a
     * request reaches the controller.
     */
    private static final AtomicInteger requests = new AtomicInteger();

    @SpringBootApplication
    @EnableFeignClients(clients = GreetingClient.class)
    @Import(GreetingController.class)
    static class GreetingApplication {
    }

    @RestController
    static class GreetingController {
        @GetMapping("/greet")
        String greet(@RequestParam("name") String name) {
            requests.incrementAndGet();
            return "hello " + name;
        }
    }

    /**
     * The URL resolves server.port, the same property the embedded server binds to, so the client
     * calls this app.
     */
    @FeignClient(name = "greeting", url = "http://localhost:${server.port}")
    public interface GreetingClient {
        @GetMapping("/greet")
        String greet(@RequestParam("name") @NotBlank String name);
    }

    @DynamicPropertySource
    static void serverPort(DynamicPropertyRegistry registry) {
        // Port 0 asks the OS for a free port. The socket is closed before the server starts,
        // leaving that port for DEFINED_PORT.
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            // The supplier captures the chosen port, so the server and the client URL see the same
            // value.
            registry.add("server.port", () -> port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    private GreetingClient greetingClient;

    @Test
    void feignCallsAreValidatedBeforeTheRequest() {
        assertEquals("hello bob", greetingClient.greet("bob"));
        // The valid call reached the controller once.
        assertEquals(1, requests.get());
        // " " fails @NotBlank because it has no non-whitespace character.
        assertThrows(ConstraintViolationException.class, () -> greetingClient.greet(" "));
        // The count is still 1, so the rejected call never produced a request.
        assertEquals(1, requests.get());
    }
}
