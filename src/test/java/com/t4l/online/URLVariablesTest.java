package com.t4l.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.junit.Test;

public class URLVariablesTest {

	@Test
	public void valuesAndFilesBecomeTheFormParts() throws Exception {
		File f = File.createTempFile("upload", ".txt");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write("page body".getBytes("UTF-8"));
		out.close();

		URLVariables vars = new URLVariables();
		vars.addValue(new URLVariables.StringVariable("title", "Fish"));
		vars.addValue(new URLVariables.StringVariable("date", null));
		assertNull(vars.getVariables("file"));
		vars.addValue(new URLVariables.FileVariable("file", "index.html", f));
		assertEquals(1, vars.getVariables("file").size());

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		new MultipartRequestEntity(vars.getParts(), new HttpMethodParams()).writeRequest(body);
		String s = body.toString("UTF-8");
		assertTrue(s.indexOf("name=\"title\"") < s.indexOf("Fish"));
		assertTrue(s.indexOf("name=\"date\"") != -1);
		assertTrue(s.indexOf("filename=\"index.html\"") < s.indexOf("page body"));
	}
}
