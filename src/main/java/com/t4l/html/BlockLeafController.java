package com.t4l.html;

public class BlockLeafController {
}
