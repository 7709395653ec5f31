package com.t4l.tree;

public class DocumentNodeUtils {
}
