package com.t4l.html.action;

public class SetAltTagAction {
}
