/*
 * Builds each exported page's complete HTML document around body markup that has already been
 * generated. The head gets a title, optional IE page-transition and canvas-group meta tags, the
 * JavaScript and style-sheet managers' output, and scaling settings taken from the canvas. The
 * result is written to the given writer. The resource manager it creates sorts images, scripts and
 * everything else into their own folders. Subclasses supply the optional "saved from" line through
 * getSavedFromString.
 */
package com.t4l.export.html;

import com.t4l.export.AbstractExportWriter;
import com.t4l.export.Exportable;
import com.t4l.html.HTMLUtils;
import com.t4l.io.ResourceManager;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionObj;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * This is the abstract parent class of the HTML writers.
 */
public abstract class AbstractHTMLWriter extends AbstractExportWriter{
	/**
	 * This initializer runs after the superclass constructor, so it is handed whatever rm holds at
	 * that point.
	 */
	protected JavaScriptManager javaScript = new JavaScriptManager(rm);
	protected StyleSheetManager style = new StyleSheetManager();
	
	/**
	 * Known image suffixes go under images/ and js under scripts/; the "*" entry catches every
	 * other suffix and sends it to resources/.
	 */
	protected ResourceManager createResourceManager() {
		HTMLResourceManager resourceManager = new HTMLResourceManager();
		resourceManager.addTypeFilter("jpg", "images/");
		resourceManager.addTypeFilter("jpeg", "images/");
		resourceManager.addTypeFilter("gif", "images/");
		resourceManager.addTypeFilter("png","images/");
		resourceManager.addTypeFilter("js","scripts/");
		resourceManager.addTypeFilter("*", "resources/");
		return resourceManager;  
	}

	private static final String WARNING_PAGE_TRANSITIONS_IE_ONLY = "HTMLExport.Warning.PageTransitionsIEOnly";
	public void writePage(BufferedWriter writer, Exportable object, HTMLExporter.HTMLExportContext context, 
		StringWriter htmlString) throws Exception 
	{
		// This fallback title is used only when the object has no name; either way the title is
		// HTML-encoded before output.
		String title = "Share Site";
		if (object.getName()!=null) title = object.getName();

		title = HTMLUtils.encode(title);

		String lang = "en";
		Locale locale = Strings.GetLocale();
		String llang = locale.getLanguage();
		// Only a two-letter language code is used; a longer code such as "haw" or an empty one
		// leaves the default "en".
		if (llang!=null && llang.length()==2)
			lang = llang;
		
		writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">"+lf+"");

		// A null result writes nothing here, while an empty string writes a blank line.
		if (getSavedFromString()!=null)
			writer.write(getSavedFromString()+lf+"");
		
		writer.write("<html lang=\""+lang+"\">"+lf+"");
		writer.write("<head>"+lf+"");
		writer.write("<title>"+title+"</title>"+lf+"");
		writer.write("<meta content=\"text/html; charset=iso-8859-1\" http-equiv=\"Content-Type\">"+lf+"");
		
		if (object instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas)object;
			if (vc!=null) {

				PageTransitionObj pto = PageTransition.resolvePageTransition(vc, context.background);
				// A transition is emitted only when its duration d is positive, and each such page
				// adds the IE-only warning again.
				if (pto!=null && pto.d>0) {
					addWarning(WARNING_PAGE_TRANSITIONS_IE_ONLY);
					Object ieCode = PageTransition.get(PageTransition.PAGE_XTION_TYPE_HTML_IE, pto.t, pto.o, pto.d);
					if (null!=ieCode)
						writer.write("<meta http-equiv=\"Page-Enter\" content=\""+ieCode+"\">"+lf+"");
				}

				VisualCanvasGroup vcg = vc.getCanvasGroup();
				if (vcg!=null) {
					if (vcg.getValue(HTMLUtils.METATAG_TITLE_KEY)!=null) 
						writer.write("<meta name=\"name\" content=\""+HTMLUtils.encode((String)vcg.getValue(HTMLUtils.METATAG_TITLE_KEY))+"\">"+lf+"");
					if (vcg.getValue(HTMLUtils.METATAG_CREATOR_KEY)!=null) 
						writer.write("<meta name=\"creator\" content=\""+HTMLUtils.encode((String)vcg.getValue(HTMLUtils.METATAG_CREATOR_KEY))+"\">"+lf+"");
					
					if (vcg.getValue(HTMLUtils.METATAG_DESCRIPTION_KEY)!=null) 
						writer.write("<meta name=\"description\" content=\""+HTMLUtils.encode((String)vcg.getValue(HTMLUtils.METATAG_DESCRIPTION_KEY))+"\">"+lf+"");
					if (vcg.getValue(HTMLUtils.METATAG_KEYWORDS_KEY)!=null)
						writer.write("<meta name=\"keywords\" content=\""+HTMLUtils.encode((String)vcg.getValue(HTMLUtils.METATAG_KEYWORDS_KEY))+"\">"+lf+"");
						
					// Custom entries are read as a family whose keys still carry the custom
					// prefix.
					Hashtable customTags = vcg.getFamily(HTMLUtils.METATAG_CUSTOM_KEY);
					if (customTags!=null) {
						Enumeration keys = customTags.keys();
						while (keys.hasMoreElements()) {
							String key = (String)keys.nextElement();
							String value = (String)customTags.get(key);
							// The prefix is removed together with the one separator character that
							// follows it, leaving the bare meta name.
							key = key.substring(HTMLUtils.METATAG_CUSTOM_KEY.length()+1);
							writer.write("<meta name=\""+key+"\" content=\""+HTMLUtils.encode(value)+"\">"+lf+"");
						}
					}
				}
			}
		}

		writer.write(lf+"");

		// These defaults apply only when the object is not a canvas.
		int width = 800;
		int height = 600;
		// 0 = no scaling, 1 = scale to width, 2 = scale to fit
		int scaleMode = 0;
		
		if (object instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas)object;
			VisualCanvasGroup vcg = vc.getCanvasGroup();
			
			width = vc.getWidth();
			height = vc.getHeight();
			// An unrecognized scale value leaves scaleMode at 0, the same as having no value.
			String scaleType = vcg==null?null:(String)vcg.getValue("html.canvas.scale");
			if (scaleType==null) scaleMode = 0;
			else if (scaleType.equals("scale.to.fit")) scaleMode = 2;
			else if (scaleType.equals("scale.to.width")) scaleMode = 1;
			else if (scaleType.equals("scale.none")) scaleMode = 0;
		}
			
		// This path matches the folder that the js type filter assigns, scripts/.
		writer.write("<script src=\"scripts/javascript.js\" language=\"JavaScript\" type=\"text/javascript\"></script>"+lf+"");		
		javaScript.setScaling(width, height, scaleMode);
		
		writer.write(javaScript.toString());
		
		writer.write(style.toString()+lf+lf+"");
		writer.write(style.getRSSHeaderString());
		writer.write("</head>"+lf+"");
		// This pushes out any body text still buffered in the context's writer before htmlString
		// is read. HTMLWriter builds that context around a BufferedWriter wrapping htmlString.
		context.writer.flush();
		writer.write(htmlString.toString());
		writer.write("</html>"+lf+"");
	}

	/**
	 * Returning null suppresses the line after the doctype; HTMLWriter overrides this with an
	 * empty string.
	 */
	protected String getSavedFromString() {
		return null;
	}

}
