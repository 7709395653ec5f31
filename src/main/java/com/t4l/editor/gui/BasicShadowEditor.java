package com.t4l.editor.gui;

public class BasicShadowEditor {
}
