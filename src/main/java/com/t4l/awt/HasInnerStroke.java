package com.t4l.awt;

public interface HasInnerStroke {
}
