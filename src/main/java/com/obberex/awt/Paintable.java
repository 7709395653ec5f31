package com.obberex.awt;

public interface Paintable {
}
