package com.t4l.doc;

public class SimpleDocumentManager implements MutableDocumentManager {
}
