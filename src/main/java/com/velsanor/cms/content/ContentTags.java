/*
 * Holds a serializable pair of a content id and its tag string, and shows the tag string as its
 * text form.
 */
package com.velsanor.cms.content;

import java.io.Serializable;

public class ContentTags implements Serializable {
    static private final long serialVersionUID = 8259001346972655780L;
    
    private Number contentId = null;
    private String tags = null;
    
    public ContentTags(long id, String tags) {
        this.contentId = id;
        this.tags = tags;
    }
    
    /**
     * The id is boxed from the constructor's long, so unboxing cannot meet null.
     */
    public long getContentId() { return contentId.longValue(); }
    public String getTags() { return tags; }
    
    public String toString() { return tags; }
}
