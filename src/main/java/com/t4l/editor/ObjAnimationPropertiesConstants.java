package com.t4l.editor;

public interface ObjAnimationPropertiesConstants {
}
