package com.t4l.doc;

public class ConsolidatorException extends Exception {
}
