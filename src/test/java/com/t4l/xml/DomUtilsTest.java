package com.t4l.xml;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DomUtilsTest {

	@Test
	public void anElementWithAnExtraAttributeIsNotEqual() {
		assertFalse(DomUtils.nodesEqual(DomUtils.parseXML("<a x=\"1\"/>"), DomUtils.parseXML("<a x=\"1\" y=\"2\"/>")));
	}
}
