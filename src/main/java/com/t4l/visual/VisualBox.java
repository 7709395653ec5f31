package com.t4l.visual;

/**
 * The rectangle member of older documents. Files still name it ("box"), but it is read as a
 * VisualShape (see VisualShape.convertVisualBox); editors still tell it apart from other members.
 */
public abstract class VisualBox extends VisualMember {

	private static final long serialVersionUID = 1L;
}
