/*
 * Turns on Spring WebSocket support and maps the chat handler bean to the "/ai/chat" endpoint,
 * with an HTTP-session handshake interceptor in front of it.
 */
package com.jf.serialscreen.service.ai;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.support.HttpSessionHandshakeInterceptor;

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {
 
  @Override
  public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
   // Calling the @Bean method here returns the container's singleton, because @Configuration
   // classes are proxied, so only one handler instance exists.
   registry.addHandler(chatWebSocketHandler(), "/ai/chat")
   .addInterceptors(new HttpSessionHandshakeInterceptor()); //只允许同源
  }

  @Bean
  public WebSocketHandler chatWebSocketHandler(){
   return new ChatWebSocketHandler();
  }
}
