package com.t4l.doc;

public class Mac131DocumentHandler {
}
