package com.t4l.tree;

public class DomDocument implements Document {
}
