package cn.jalbenia.starter.web.data.security.sample;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An application of the kind that uses the web starter, for the tests of this package.
 */
@SpringBootApplication
public class SampleApplication {
}
