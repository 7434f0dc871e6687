/*
 * Lists the event scopes, each paired with a lowercase code returned by getCode; ALL uses '#', the
 * AMQP topic wildcard for any number of words.
 */
package cn.jalbenia.starter.event;

public class EventDefinition {

    public enum Scope {
        DEFAULT("default"),
        ALL("#"),
        STARTED("started"),
        PROCESSING("processing"),
        STOPPED("stopped"),
        CLOSED("closed"),
        ERROR("error");

        private String code;

        public String getCode() {
            return code;
        }

        Scope(String code) {
            this.code = code;
        }
    }
}
