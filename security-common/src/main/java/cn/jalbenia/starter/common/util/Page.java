/*
 * Holds one page of an in-memory list; set current and size first, then computeRecords fills total
 * and the page slice.
 */
package cn.jalbenia.starter.common.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * @Description 内存分页结果，current从1开始
 */
@Data
public class Page<T> {

    /**
     * 当前页码
     */
    private int current = 1;

    /**
     * 每页条数
     */
    private int size = 10;

    /**
     * 总条数
     */
    private long total;

    /**
     * 当前页的记录
     */
    private List<T> records = new ArrayList<>();

    /**
     * 以全部记录计算总条数，并截取当前页的记录
     *
     * @param allRecords 全部记录
     */
    public void computeRecords(List<T> allRecords) {
        this.total = allRecords.size();
        // Multiplying in long avoids int overflow; clamping to total makes a page past the end
        // empty. Example: current 3, size 10, total 25 gives from 20, to 25. current below 1 gives
        // a negative start that subList rejects.
        int from = (int) Math.min((long) (current - 1) * size, total);
        int to = (int) Math.min((long) from + size, total);
        // The slice is copied so records does not stay a view of the caller's list.
        this.records = new ArrayList<>(allRecords.subList(from, to));
    }
}
