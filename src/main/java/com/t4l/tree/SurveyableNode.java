package com.t4l.tree;

public interface SurveyableNode {
}
