/*
 * Order payload posted to the REST controller and published as an event.
 */
package cn.jalbenia.starter.example;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 订单
 */
@Data
public class Order {

    private String orderNo;

    private String product;

    private BigDecimal amount;
}
