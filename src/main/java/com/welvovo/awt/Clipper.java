package com.welvovo.awt;

/** The same clipping as com.obberex.geom.Clipper, under the name these callers import. */
public class Clipper extends com.obberex.geom.Clipper {
}
