package com.t4l.text.effects;

public class ObjectAnimationManager {
}
