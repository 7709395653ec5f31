package com.t4l.xml;

public class StaxFactory {
}
