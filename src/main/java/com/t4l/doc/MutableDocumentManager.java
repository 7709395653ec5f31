package com.t4l.doc;

public interface MutableDocumentManager extends DocumentManager {
}
