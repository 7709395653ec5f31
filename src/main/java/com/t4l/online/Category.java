package com.t4l.online;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Value object; every field is final and set once in the constructor.
 */
public class Category extends OnlineEntity
{
    private final String parentId;
    private final String name;
    private final String type;
    private final String desc;

    /**
     * Constructs a Category with the specified values.
     * 
     * @param id - the id of the Category.
     * @param parentId - the parent id of the Category.
     * @param name - the name of the Category.
     * @param type - the type of the Category.
     * @param desc - the description of the Category.
     */
    public Category( final String id, final String parentId, final String name, final String type, final String desc )
    {
        // The id is held by OnlineEntity.
        super(id);
        // Any value may be an empty string when CategoryFactory finds the element missing.
        this.parentId = parentId;
        this.name = name;
        this.type = type;
        this.desc = desc;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Shows only the name and id, e.g. Category[Math,id=7].
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(this.name).append("id", super.getId()).toString();
    }

    /**
     * Gets the parent id of the Category.
     * 
     * @return the parent id of the Category.
     */
    public String getParentId()
    {
        return this.parentId;
    }

    /**
     * Gets the name of the Category.
     * 
     * @return the name of the Category.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Gets the type of the Category.
     * 
     * @return the type of the Category.
     */
    public String getType()
    {
        return this.type;
    }

    /**
     * Gets the description of the Category.
     * 
     * @return the description of the Category.
     */
    public String getDesc()
    {
        return this.desc;
    }
}
