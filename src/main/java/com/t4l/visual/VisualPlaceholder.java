/*
 * Document node that never allows children, is written out as a "placeholder" object, and clones
 * to a new empty placeholder.
 */
package com.t4l.visual;

import com.t4l.tree.DocumentNode;

import java.io.Serializable;

public class VisualPlaceholder extends DocumentNode implements Serializable
{
	public DocumentNode cloneNode(){ return new VisualPlaceholder();	}

	@Override public boolean getAllowsChildren(){ return false; }
	
	@Override public String getXMLObjectType() { return "placeholder"; }

}
