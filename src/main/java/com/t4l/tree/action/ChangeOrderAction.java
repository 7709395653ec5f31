package com.t4l.tree.action;

public class ChangeOrderAction {
}
