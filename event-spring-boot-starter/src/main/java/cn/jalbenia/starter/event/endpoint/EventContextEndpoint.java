/*
 * Holds one EventContext, with Lombok-generated accessors and an all-arguments constructor.
 */
package cn.jalbenia.starter.event.endpoint;

import cn.jalbenia.starter.event.property.EventContext;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * EventEndpoint
 *
 */
@Data
@AllArgsConstructor
public class EventContextEndpoint {

    private EventContext eventContext;

}
