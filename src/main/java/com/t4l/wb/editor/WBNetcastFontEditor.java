/*
 * Connects the font editor to netcast channels: a selected netcast, channel or episode is resolved
 * to its channel, whose font is shown and which receives font changes. findChannel does the
 * resolving, getSelectedFont reads the font, and getHasTexts builds the de-duplicated list of
 * channels to edit.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Font;

public class WBNetcastFontEditor extends BasicFontEditor {
	public WBNetcastFontEditor(ApplicationFrame appFrame) {
		super(appFrame,true,true);
	}

	@Override
	public Font getSelectedFont() {
		Object obj=getSelectionModel().getLeadingSelection();
		VisualNetcastChannel channel=findChannel(obj);
		if(channel!=null)return channel.getFont();
		// Falls back to the first selected object with text when the leading selection resolves to
		// no channel.
		Object[] array=getSelectionModel().getSelection();
		for(int i=0;i<array.length;++i) {
			if(array[i] instanceof HasText)return ((HasText)array[i]).getFont();
		}
		return null;
	}
	
	/**
	 * An episode resolves through its parent; a netcast resolves through the first child of its
	 * first VisualScrollPane child and throws a RuntimeException if it has none. Anything else
	 * yields null.
	 */
	private VisualNetcastChannel findChannel(Object obj) {
		if(obj instanceof VisualNetcastChannel) {
			return (VisualNetcastChannel)obj;
		}else if(obj instanceof VisualNetcast) {
			VisualNetcast netcast=(VisualNetcast)obj;
			for(int i=0;i<netcast.getChildCount();++i) {
				if(netcast.getChildAt(i) instanceof VisualScrollPane) {
					return findChannel(((VisualScrollPane)netcast.getChildAt(i)).getChildAt(0));
				}
			}
			throw new RuntimeException();
		}else if(obj instanceof VisualNetcastEpisode) {
			return findChannel(((VisualNetcastEpisode)obj).getParent());
		}
		return null;
	}

	@Override
	public HasText[] getHasTexts() {
		Object[] selection=getSelectionModel().getSelection();
		int ctr=0;
		// When a later entry maps to the same channel, earlier copies are nulled, so the last
		// occurrence is kept. Example: two episodes of channel C become [C, C], then [null, C],
		// giving one entry.
		for(int i=0;i<selection.length;++i) {
			selection[i]=findChannel(selection[i]);
			for(int j=0;j<i;++j) {
				if(selection[i]==selection[j]) {
					selection[j]=null;
				}
			}
		}
		for(int i=0;i<selection.length;++i) {
			if(selection[i]!=null)++ctr;
		}
		HasText[] texts=new HasText[ctr];
		ctr=0;
		for(int i=0;i<selection.length;++i) {
			if(selection[i]!=null) {
				texts[ctr++]=(HasText)selection[i];
			}
		}
		return texts;
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		// Walks up the parent chain, so any node nested inside a netcast, channel or episode is
		// accepted.
		for(;obj!=null;obj=obj.getParent()) {
			if((obj instanceof VisualNetcast)||(obj instanceof VisualNetcastChannel)||(obj instanceof VisualNetcastEpisode))return true;
		}
		return false;
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	@Override
	protected boolean postEvent(HasText[] array) {
		return true;
	}
}
