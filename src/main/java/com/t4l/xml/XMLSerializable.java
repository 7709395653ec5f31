package com.t4l.xml;

public interface XMLSerializable {
}
