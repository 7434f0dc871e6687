package cn.jalbenia.starter.mybatis.data.security.sample;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An application of the kind that uses the MyBatis starter, for the tests of this package.
 */
@SpringBootApplication
public class SampleApplication {
}
