package com.welvovo.geom;

/** The same helpers as com.obberex.geom.TransformUtils, under the name these callers import. */
public class TransformUtils extends com.obberex.geom.TransformUtils {
}
