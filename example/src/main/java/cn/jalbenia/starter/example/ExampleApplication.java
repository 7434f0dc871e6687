/*
 * Boots the example application, whose package scan picks up its order and user controllers,
 * services, listener and mapper.
 */
package cn.jalbenia.starter.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 使用各个starter的示例应用
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
