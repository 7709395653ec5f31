package com.t4l.spell;

public class SimpleSpellCheck {
}
