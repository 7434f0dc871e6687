/*
 * A sample application started by the API starter tests. Its constants are the properties each
 * test passes to switch the starter on and set the cipher mode, cryptogram and offset. Person
 * carries every kind of field the rewriter handles, and PersonController echoes it back through
 * one annotated and one plain endpoint.
 */
package cn.jalbenia.starter.api.data.security.sample;

import cn.jalbenia.starter.common.annotation.ApiDataSecurity;
import cn.jalbenia.starter.common.annotation.DataSecurity;
import cn.jalbenia.starter.common.enums.DesensitizedType;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * An application of the kind that uses the API starter, for the tests of this package.
 */
@SpringBootApplication
public class SampleApplication {

    static final String PROPERTIES = "jalbenia.data-security.api.enabled=true";
    static final String CIPHER = "jalbenia.data-security.api.cipher-mode-padding=AES/CBC/PKCS5Padding";
    static final String KEY = "jalbenia.data-security.api.cryptogram=0123456789abcdef";
    static final String OFFSET = "jalbenia.data-security.api.offset=fedcba9876543210";

    @Data
    public static class Person {
        /**
         * Decrypt only, no masking.
         */
        @DataSecurity(decrypt = true)
        private String phone;
        @DataSecurity(decrypt = true, desensitizedType = DesensitizedType.CHINESE_NAME)
        private String name;
        /**
         * Split on the comma; each piece is decrypted and masked on its own.
         */
        @DataSecurity(decrypt = true, delimiter = ",", desensitizedType = DesensitizedType.MOBILE_PHONE)
        private String phones;
        /**
         * Unannotated, so it passes through unchanged even when it holds cipher text.
         */
        private String note;
        private Date birthday;
        private LocalDate joined;
        /**
         * Nested Persons are walked too, which lets a person contain itself.
         */
        private List<Person> children;
        private Map<String, String> tags;
        @DataSecurity(desensitizedType = DesensitizedType.MOBILE_PHONE)
        private Number mobile;
    }

    @RestController
    public static class PersonController {

        /**
         * The only endpoint the advices act on; /raw is the same method without the annotation, so
         * the tests can compare both.
         */
        @ApiDataSecurity
        @PostMapping("/view")
        public Person view(@RequestBody Person person) {
            return person;
        }

        @PostMapping("/raw")
        public Person raw(@RequestBody Person person) {
            return person;
        }
    }
}
