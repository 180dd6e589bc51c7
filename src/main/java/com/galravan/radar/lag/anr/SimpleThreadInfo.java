package com.galravan.radar.lag.anr;

/**
 * ANR 时一个线程的名字和 id
 */
public class SimpleThreadInfo {

    private String name;

    private long id;

    public SimpleThreadInfo(Thread thread) {
        this(thread.getName(), thread.getId());
    }

    public SimpleThreadInfo(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }
}
