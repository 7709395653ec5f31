package com.t4l.wb.editor;

import com.t4l.xml.CRCFakeOutputStream;

/**
 * Discards what is written and counts it, to learn the size an encoding would take.
 */
class FakeOutputStream extends CRCFakeOutputStream
{
	public long getLength() {
		return size();
	}
}
