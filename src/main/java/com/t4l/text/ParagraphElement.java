package com.t4l.text;

public class ParagraphElement {
}
