package com.t4l.awt;

public class MiscAWT {
}
