package com.jf.serialscreen.service.ai;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.service.info.AIInfo;
import com.jf.serialscreen.service.lang.Language;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * AI 对话: 把 /ai/chat 上收到的提问转给聊天服务器 (OpenAI 风格的 /v1/chat/completions),
 * 再把回答的文字发回同一个 socket; 出错时发回错误文字.
 */
public class ChatWebSocketHandler extends TextWebSocketHandler {
    private static Logger logger = LoggerFactory.getLogger(ChatWebSocketHandler.class);

    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Base URL of the chat server, e.g. http://127.0.0.1:8000; /v1/chat/completions is appended.
     */
    @Value("${ai.url}")
    private String url;

    @Value("${ai.model}")
    private String model;

    /**
     * Answers Language.NotOpen while AI is switched off (ai.open=false); otherwise the chat server's
     * answer, or the error text when the server fails or cannot be reached.
     */
    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws IOException {
        if (!AIInfo.isOpen()) {
            session.sendMessage(new TextMessage(Language.getInstance().NotOpen));
            return;
        }
        String answer;
        try {
            answer = ask(message.getPayload());
        } catch (Exception e) {
            logger.error("AI chat failed", e);
            answer = e.toString();
        }
        session.sendMessage(new TextMessage(answer));
    }

    /**
     * Sends one user question to the chat server and returns choices[0].message.content;
     * a non-2xx status becomes "HTTP <code>: <body>".
     */
    private String ask(String question) throws IOException, InterruptedException {
        JSONObject userMessage = new JSONObject();
        userMessage.put("role", "user");
        userMessage.put("content", question);
        JSONArray messages = new JSONArray();
        messages.add(userMessage);
        JSONObject body = new JSONObject();
        body.put("model", model);
        body.put("messages", messages);

        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/v1/chat/completions"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            return "HTTP " + response.statusCode() + ": " + response.body();
        }
        return JSONObject.parseObject(response.body())
                .getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content");
    }
}
