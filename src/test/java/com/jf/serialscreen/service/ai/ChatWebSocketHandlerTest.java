/*
 * Runs the Spring Boot app on a random port and talks to its /ai/chat WebSocket, with ai.url
 * pointed at the Python script stubs/ai.py started on a free port. Class initialisation picks the
 * port first, Spring then reads it through aiUrl, and startAi launches the script and waits for it
 * to print "ready". The first test asks two questions, kills the script and checks that errors
 * come back as text over the still-open session. The second test checks that the handshake is
 * refused for a foreign Origin header.
 */
package com.jf.serialscreen.service.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * /ai/chat against the chat server stand-in stubs/ai.py, then with that server stopped.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ChatWebSocketHandlerTest {
    /**
     * Chosen once when the class loads, so the URL handed to Spring and the argument passed to the
     * script carry the same number.
     */
    private static final int AI_PORT = freePort();
    private static Process ai;

    @LocalServerPort
    private int port;

    @DynamicPropertySource
    static void aiUrl(DynamicPropertyRegistry registry) {
        registry.add("ai.url", () -> "http://127.0.0.1:" + AI_PORT);
    }

    @BeforeAll
    static void startAi() throws Exception {
        // redirectErrorStream merges stderr into stdout, so an error trace printed by the script
        // shows up as the line read below.
        ai = new ProcessBuilder("python3", "stubs/ai.py", String.valueOf(AI_PORT)).redirectErrorStream(true).start();
        // Blocks until the script writes its first line; any text other than "ready" fails the
        // whole class here.
        assertEquals("ready", new BufferedReader(new InputStreamReader(ai.getInputStream())).readLine());
    }

    @AfterAll
    static void stopAi() {
        ai.destroy();
    }

    @Test
    void answersEachQuestionAndReportsServerDown() throws Exception {
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // Every reply lands in this queue in arrival order, and each ask takes exactly one entry.
        WebSocketSession session = connect(port, answers);
        assertEquals("You asked: What is a serial screen?", ask(session, answers, "What is a serial screen?"));
        // A non-ASCII question checks that the text makes the round trip unchanged in both
        // directions.
        assertEquals("You asked: 你好", ask(session, answers, "你好"));

        ai.destroy();
        // Waiting for the exit makes the handler's next connection attempt fail rather than race
        // with a process that is still shutting down.
        ai.waitFor();
        // The failure is expected as a reply whose text contains the exception name, not as a
        // closed session; the second failed question shows it can repeat.
        assertTrue(ask(session, answers, "Still there?").contains("ConnectException"));
        assertTrue(session.isOpen());
        assertTrue(ask(session, answers, "Again?").contains("ConnectException"));
        session.close();
    }

    @Test
    void acceptsOnlyItsOwnOrigin() throws Exception {
        // An Origin equal to the server's own localhost URL is accepted; a foreign one makes the
        // handshake future fail, and get wraps that in ExecutionException.
        connect(port, "http://localhost:" + port).close();
        assertThrows(ExecutionException.class, () -> connect(port, "http://other.example"));
    }

    /**
     * The plain TextWebSocketHandler ignores incoming messages, so this overload is only for
     * checking whether the handshake succeeds.
     */
    static WebSocketSession connect(int port, String origin) throws Exception {
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        headers.setOrigin(origin);
        return new StandardWebSocketClient().doHandshake(new TextWebSocketHandler(), headers,
                URI.create("ws://localhost:" + port + "/ai/chat")).get(10, TimeUnit.SECONDS);
    }

    /**
     * Opens ws://localhost:port/ai/chat; every text that comes back is put into answers.
     */
    static WebSocketSession connect(int port, BlockingQueue<String> answers) throws Exception {
        return new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                answers.add(message.getPayload());
            }
        }, "ws://localhost:" + port + "/ai/chat").get(10, TimeUnit.SECONDS);
    }

    /**
     * Sends the question and waits up to 10 s for the answer (null when none came).
     */
    static String ask(WebSocketSession session, BlockingQueue<String> answers, String question) throws Exception {
        session.sendMessage(new TextMessage(question));
        // Because answers are taken from one shared queue, a reply arriving after the timeout
        // would be read by the next ask instead.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    static int freePort() {
        // Port 0 lets the operating system pick a free port; try-with-resources closes the socket
        // before the number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
