/*
 * Starts the program: main passes the command-line arguments to SpringApplication.run, which
 * builds the Spring context and starts its components.
 */
package com.jf.serialscreen;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类：扫描 com.jf.serialscreen 下的全部组件
 */
@SpringBootApplication
public class SerialScreenApplication {

    public static void main(String[] args) {
        SpringApplication.run(SerialScreenApplication.class, args);
    }
}
