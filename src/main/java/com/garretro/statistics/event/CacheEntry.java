/*
 * Carries one record into the cache database. The two-argument constructor sets only type and
 * content and leaves md5 and createTime null; the empty constructor leaves every field to the
 * setters.
 */
package com.garretro.statistics.event;

/**
 * One cached record: its type (an EventType name) and its JSON content.
 */
public class CacheEntry {
    private String type;
    private String md5;
    private String content;
    private String createTime;

    public CacheEntry() {
    }

    public CacheEntry(String type, String content) {
        this.type = type;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
