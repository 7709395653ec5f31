package com.t4l.table;

public class TableCellComponent {
}
