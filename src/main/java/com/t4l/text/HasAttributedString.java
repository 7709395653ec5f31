package com.t4l.text;

public interface HasAttributedString {
}
