/*
 * Keeps one shared, ordered list of shape templates. Built-in lines and arrows and classpath
 * shapes are loaded while the singleton is constructed, shapes from a media-server query are added
 * on a background thread, and shape files reported by the FileMonitor base are added, removed or
 * reloaded. Each file is read as a zip package or plain XML by one of two parsers chosen by a
 * preference, and only "shape" documents are accepted. Changes to the list notify registered
 * change listeners, except that file events suspend those notices and send one at the end. Readers
 * get a sorted, name-deduplicated snapshot, and colorize renders any member as a shaded,
 * drop-shadowed thumbnail.
 */
package com.t4l.awt;

import com.obberex.image.pixel.Scaling;
import com.t4l.awt.action.SetFillAction;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileListener;
import com.t4l.io.FileMonitor;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalStringComparator;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.raster.looks.LookRendering;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.MediaServer;
import com.t4l.util.ClasspathUtils;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;
import com.t4l.util.WeakReferenceKey;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class CoolShapes extends FileMonitor {

    /**
     * Building this instance at class load runs the constructor, so classpath and built-in shapes
     * are loaded at once and the media-server thread is started as soon as the class is first
     * used.
     */
    public static CoolShapes global = new CoolShapes();   

    /** A flag that indicates that a visual shape came from the cool shape collection */
    public static final String IS_COOL_SHAPE = "CoolShapes.IsCoolShape";
    
    public static final String RESCALE_KEY    = "Rescale";
    public static final String RESCALE_TO_MAGNIFY = "RescaleToMagnify";

    /** Draws and colors the shape in a way that should be fairly clear */
    public static BufferedImage colorize(VisualMember member, int w,int h) {
        // Everything below changes the clone, so the caller's member keeps its fill, looks, bounds
        // and stroke.
        VisualMember m = (VisualMember)member.cloneNode();
        Rectangle2D bounds = m.getBoundsWithoutEffects();

        if(m instanceof HasStroke) {
        }
        
        if(m instanceof HasOptionalFill) {
        	HasOptionalFill hf = (HasOptionalFill)m;    
        	// Lines get no fill. Other shapes get a tinted gradient, but their old fill-active
        	// flag is put back, so a shape drawn only as an outline stays unfilled.
        	if(hf instanceof VisualShape && ((VisualShape)hf).isLine()) {
        		hf.setFillActive(false);
            }else{
            	Paint g = SetFillAction.setPaintToLinearGradient(Color.white,m,bounds,null);  
            	Paint p = SetFillAction.setColor(new Color(200,200,235),-4,g);
            	boolean wasFillAction = hf.isFillActive();
            	hf.setFill(p);
            	hf.setFillActive(wasFillAction);
            }
        }                    
        
        // Fresh looks for all three mouse states drop any effects the member carried, and the
        // MOUSE_NULL look is fetched again below to hold the shadow.
        m.setLook(VisualMember.MOUSE_NULL,new Look());                    
        m.setLook(VisualMember.MOUSE_ROLLOVER,new Look());                    
        m.setLook(VisualMember.MOUSE_PRESSED,new Look());  
        
        // The shape is drawn at up to four times the requested size and scaled down at the end;
        // the +1 makes the size round up, for example width 99.5 becomes (int)100.5 = 100.
        Dimension newSize = Scaling.scaleDimensionsProportionally(
                new Dimension((int)(bounds.getWidth()+1),(int)(bounds.getHeight()+1)),
                new Dimension(4*w,4*h));
        // Only the size changes; the origin stays, and the translate below depends on that origin.
        m.setBounds(new Rectangle2D.Double(bounds.getX(),bounds.getY(),newSize.width,newSize.height));
                
        if(m instanceof VisualShape) {
            VisualShape shape = (VisualShape)m;            
            if(shape.isLine()) {      
            	// A line has no fill, so it gets a much thicker stroke (15 against 4) to stay
            	// visible after the roughly fourfold shrink.
            	SetStrokeAction.setStrokeWidth(15f,(HasStroke)m);
            }else{
            	SetStrokeAction.setStrokeWidth(4f,(HasStroke)m);    
            }      
            // the stroke width changes the bounds, so measure again
            bounds = m.getBounds();
            // The image is sized from the stroked bounds, so half the stroke width outside the
            // geometry is not clipped.
            newSize.width = (int)(bounds.getWidth()+1);
            newSize.height = (int)(bounds.getHeight()+1);
        }
               
        // ARGB leaves the area outside the shape transparent, which the shadow effect and the
        // final thumbnail rely on.
        BufferedImage b = ImageUtilities.checkoutImage(newSize.width,newSize.height,BufferedImage.TYPE_INT_ARGB,true);
        Graphics2D g = b.createGraphics();
        // Shifts drawing so the top-left of the bounds lands on pixel (0,0) of the image.
        g.translate(-bounds.getX(),-bounds.getY());
        m.paint(g,false);
        g.dispose();
        
        
        // The shadow is applied to the rendered bitmap through a LookRendering, not painted by the
        // member, so it works the same for every member type.
        LookEffect effect = m.getLook(VisualMember.MOUSE_NULL).getEffect();
        effect.setEffectType("shadow");
        effect.setShadowType("drop");        
        effect.setShadowOffset(10);
        effect.setActive(true);
        effect.setShadowAmount(2);
        effect.setShadowAngle(Math.PI/4);
        
        LookRendering rendering = new LookRendering(b,true);
        effect.apply(rendering);
                
        return Scaling.scaleProportionally(rendering.getImage(true),w,h);
    }
    

    /** This method is needed to trigger the static construction of the cool shapes */
    public static void initialize() {
    }
    
    /**
     * Every list-data event from this vector is forwarded to fireChangeListeners by the listener
     * set up in the constructor.
     */
    WatchableVector visualShapes = new WatchableVector();
    /**
     * Stays null until the first addChangeListener call; fireChangeListeners and
     * removeChangeListener check for that.
     */
    Vector changeListeners;

    protected CoolShapes() {
        super();
        visualShapes.addListDataListener(new ListDataListener() {
                public void contentsChanged(ListDataEvent e) {
                    fireChangeListeners();                    
                }
                public void intervalAdded(ListDataEvent e) {
                    contentsChanged(e);
                }
                public void intervalRemoved(ListDataEvent e) {
                    contentsChanged(e);
                }
            });
         
        // Around each bulk file operation, suspendListeners stops the per-item notices from the
        // vector, and one notice is fired afterwards. A modified file is removed and then added
        // again, so its shape moves to the end of the list until the next sort.
        this.addFileListener(new FileListener() {
                public void filesAdded(File[] files) {
                    suspendListeners = true;
                    add(files);
                    suspendListeners = false;
                    fireChangeListeners();
                    
                }
                public void filesRemoved(File[] files) {
                    suspendListeners = true;
                    remove(files);
                    suspendListeners = false;
                    fireChangeListeners();
                    
                }
                public void filesModified(File[] files) {
                    suspendListeners = true;
                    // general delete and re-add
                    remove(files);
                    add(files);
                    suspendListeners = false;
                    fireChangeListeners();                    
                }
            });    
        
        
        // Built-in and classpath shapes are added before the constructor returns; media-server
        // shapes may arrive later from another thread.
        addDefaultMembers();                
        
        addMediaServerMembers();

    }
    
    private void addMediaServerMembers() {
        Runnable r = new Runnable() {
                public void run() {
                    try {                    	
                    	// The list is sorted only when at least one shape was added.
                    	boolean added = false;
                    	if(MediaServer.isAvailable()) {
	                    	String surl = MediaServer.getQueryBase("coolshapes");                    
	                        Vector v = MediaServer.parseURL(new URL(surl),null, null);
	                        for(int i=0;i<v.size();i++) {
	                        	// Null entries are skipped; any other entry must be an
	                        	// ExtendedURL, or the cast throws and ends the loop.
	                        	if(v.get(i) != null) {                        		                        	                        		
	                        		URL url = ((ExtendedURL)v.get(i)).getURL();
	                        		CoolShapes.this.add(url,null);              	                        	
	                        		added = true;
	                        	}	                            	
	                        }            
                    	}
                    	if(added)
                    		sortMembers();
	                } catch(Exception e) {
                    	
	                }
                }
            };
        // Any exception, including a network failure, is swallowed in run, so loading stops
        // quietly and keeps the shapes already added.
        Thread t = new Thread(r,"Loading CoolShapes");
        t.start();
    }
    
    private void addDefaultMembers() {
    	try {
            URL res[] = null; 
            try {
            	// On an IOException the trace is printed and res stays null, so the check below
            	// skips classpath shapes and only the built-in lines are added.
            	res = ClasspathUtils.listResources("com/t4l/awt/resources/coolshapes");
            } catch (IOException e1) {
            	e1.printStackTrace();
            }
            if(res != null && res.length > 0 && res[0] != null) {            	
                add(res);            	
            }

            // A diagonal line from (0,50) to (50,0) with a 10-wide butt-capped stroke. Built-ins
            // have no source file, so addShape puts each one at the front and file removal never
            // touches them.
            Line2D l2 = new Line2D.Double(0,50,50,0);
            VisualShape line = new VisualShape(l2);
            BasicStroke s = new BasicStroke(10,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10);
            line.setStroke(s);
            line.setName("line");
            addShape(line,null);
            
            // the line arrow
            line = (VisualShape)line.cloneNode();
            // Each arrow variant clones the previous shape and changes only the stroke and the
            // name, so all four share the same geometry.
            line.setStroke(new ArrowStroke(10,ArrowStroke.ARROW_START));
            line.setName("line_arrow1");
            addShape(line,null);

            // the line arrow
            line = (VisualShape)line.cloneNode();
            line.setStroke(new ArrowStroke(10,ArrowStroke.ARROW_END));
            line.setName("line_arrow2");
            addShape(line,null);            

            // the line arrow
            line = (VisualShape)line.cloneNode();
            line.setStroke(new ArrowStroke(10,ArrowStroke.ARROW_BOTH));
            line.setName("line_arrow3");
            addShape(line,null);            
            
            sortMembers();
        } catch(Exception e) {
            ErrorManager.println(e);
        }
    
    }
    
    /**
     * Sorts the list by name in natural order, then moves circle, triangle and square to the
     * front. Next it removes later entries whose name equals an earlier one, so the first entry
     * wins; for [a, b, a] the last a is removed and the count drops to 2. Every element must be a
     * VisualShape with a non-null name, or the cast or the equals call throws.
     */
    private synchronized void sortMembers() {
        // a special sort that keeps circles, triangle and squares near the top of the list
        Collections.sort(visualShapes,new NaturalStringComparator(false));
        VisualShape special[] = new VisualShape[3];
        for(int i=0;i<visualShapes.size();i++) {
            VisualShape m = (VisualShape)visualShapes.get(i);
            if(m.getName().equals("circle")) {
                special[0] = m;
            } else if(m.getName().equals("triangle")) {
                special[1] = m;
            } else if(m.getName().equals("square")) {
                special[2] = m;
            }            
        }    
        visualShapes.toIndex(special,0);   
        {int numElems = visualShapes.size();
        for(int i=0;i<numElems;i++) {
            VisualShape m = (VisualShape)visualShapes.get(i);
            for(int j=i+1;j<numElems;j++) {                
                VisualShape n = (VisualShape)visualShapes.get(j);
                if(m.getName().equals(n.getName())) {
                    visualShapes.remove(j);
                    numElems--;
                    // After a removal, the next element moves into slot j, so j is stepped back to
                    // check that slot again.
                    j--;
                }
            }                
        }}
    }
    
    
    /**
     * Set only by the file listener around its bulk operations; fireChangeListeners does nothing
     * while it is true.
     */
    private boolean suspendListeners = false;
    public void addChangeListener(ChangeListener l) {
        if(changeListeners == null)
            changeListeners = new Vector();
        // A new wrapper is built for the check, so duplicate detection depends on how
        // WeakReferenceKey defines equals.
        if(changeListeners.contains(new WeakReferenceKey(l)))
            return;
                
        changeListeners.add(new WeakReferenceKey(l));
    }

    public void removeChangeListener(ChangeListener l) {
        if(changeListeners == null)
            return;
        // Removal likewise depends on WeakReferenceKey equality, since a new wrapper is compared
        // against the stored ones.
        changeListeners.remove(new WeakReferenceKey(l));        
    }

    /**
     * Transient key holding the File a shape was loaded from; only shapes added with a non-null
     * source get it, so remove(File[]) skips built-in, classpath and media-server shapes.
     */
    private static final String FILE_SOURCE = "file source";
    
    
    
    public synchronized void remove(File files[]) {
        // i moves on only when nothing was removed at i, because a removal shifts the next element
        // into slot i.
        for(int i=0;i<visualShapes.size();) {
            VisualShape m = (VisualShape)visualShapes.get(i);
            File f = (File)m.getTransientValue(FILE_SOURCE);
            int oldSize = visualShapes.size();
            
            if(f != null)
                for(int j=0;j<files.length;j++) {
                    if(f.equals(files[j])) {
                        visualShapes.remove(i);
                    }
                }
            if(oldSize == visualShapes.size())
                i++;
        }
    }
    
    /**
     * Listeners run on the calling thread, which may be the media-server loader. An exception from
     * one listener is printed so the rest still run, and wrappers whose listener is gone are
     * skipped but kept in the vector.
     */
    protected void fireChangeListeners() {
        if(changeListeners == null || suspendListeners)
            return;
        for(int i=0;i<changeListeners.size();i++) {        
            ChangeListener l = (ChangeListener)((WeakReferenceKey)changeListeners.get(i)).get();
            if(l != null) {
                try {                            
                    l.stateChanged(new ChangeEvent(CoolShapes.this));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Each file is passed as its URL and also as the source File, so a later remove(File[]) can
     * match the shape by its FILE_SOURCE value; null entries are skipped.
     */
    public void add(File files[]) {
    	SplashScreen.setDisplayText(Strings.Get("CoolShapes.AddingCoolShapes"));
    	long start = System.currentTimeMillis();
        for(int i=0;i<files.length;i++) {
            try {            	
                if(files[i] != null) {                    
                    add(files[i].toURI().toURL(),files[i]);
                }
            }catch(MalformedURLException e) {                
                // skip this file
                e.printStackTrace();
            }
        }
        System.err.println("Loaded Cool Shapes ("+(System.currentTimeMillis()-start)+" ms)");
    }
    
    /**
     * The "sax.parsing" roaming preference picks the parser and defaults to false, the old
     * tag-tree parser.
     */
    private void add(URL url, File source) {
    	boolean testWithSAXParser = PreferenceManager.roaming.getBoolean("sax.parsing",false);
    	
    	if(testWithSAXParser) {
    		addUsingSaxParser(url,source);
    	} else {
    		addUsingOldParser(url,source);	
    	}
    	
    	
    }
    
    
    private void addUsingOldParser(URL url, File source) {

        // Skips URLs ending in "/", directories and ".DS_Store" files before any stream is opened.
        if(url == null || url.toString().endsWith("/"))
            return;
        if(source != null && source.isDirectory())
            return;
        if(source != null && source.getName().equals(".DS_Store"))
            return;        

        
        InputStream in = null;
        try {
            in = url.openStream();
                                    
            XMLTag t;
            Hashtable resources = null;            
            try {
                // try the zip stream
                XMLZipReader reader = new XMLZipReader(url,-1,null, new String[] {"large_preview.png","preview.png"},null);
                reader.read();
                t = reader.getMainTag();
                resources = reader.resourceMap;
            } catch(Exception e) {
                // not a zip file, try as xml
                try {
                    XMLParser p = new XMLParser(in);
                    t = p.getTags();
                    // Plain XML carries no packed resources, so an empty table is passed on.
                    resources = new Hashtable();
                } catch(Exception e2) {                                
                    return;
                }
            }
            if(t == null) {
                return;
            }

            XMLTag document = t.getTag("document");
            if(document == null) {
                System.err.println("CoolShapes URL = \""+url+"\"");
                return;
            }            
            
            
            XMLTag type = document.getTag("type");
            VisualMember m = null;
            // Only the "shape" type is built. Any other type throws, and a missing type tag fails
            // on getValue; both are caught below and logged.
            if(type.getValue().equals("shape"))
            	m = VisualMember.createVisualMember(document,resources,null);
            
            if(m == null)
                throw new RuntimeException("Unsupported object of type: \""+type.getValue()+"\"");
            else
                addShape((VisualShape)m,source);
            
        }catch(Throwable t) {
        	// Every failure, including Errors, is caught and logged with the URL and the file
        	// path, so no single bad file stops a bulk add.
        	if(url != null)
        		System.err.println(new StringBuffer().append("error reading: ").append(url).toString());
        	if(source != null)
        		System.err.println(new StringBuffer().append("error reading: ").append(source.getAbsolutePath()).toString());
        } finally {
        // The stream is closed whichever path was taken, and a failure to close is ignored.
        try {
            if(in != null)
                in.close();
        } catch(IOException e) {}
        }
        
    }

    
    /**
     * Same filtering, fallback and error handling as addUsingOldParser, but with a streaming
     * reader and no "document" tag check.
     */
    private void addUsingSaxParser(URL url, File source) {

        if(url == null || url.toString().endsWith("/"))
            return;
        if(source != null && source.isDirectory())
            return;
        if(source != null && source.getName().equals(".DS_Store"))
            return;        

        
        InputStream in = null;
        try {
            in = url.openStream();
                                    
            StaxDocumentReader doc;
            Hashtable resources = null;            
            try {
                // try the zip stream
                XMLZipSaxReader reader = new XMLZipSaxReader(url,-1,null, new String[] {"large_preview.png","preview.png"},null);
                reader.read();
                doc = reader.getDocumentReader();
                resources = reader.resourceMap;
            } catch(Exception e) {
                // not a zip file, try as xml
                try {
                    doc = new StaxDocumentReader(in);
                    resources = new Hashtable();
                } catch(Exception e2) {                                
                    return;
                }
            }
            if(doc == null) {
                return;
            }

            if(doc == null) {
                System.err.println("CoolShapes URL = \""+url+"\"");
                return;
            }            
            
            
            String type = doc.getDocumentType();
            VisualShape m = null;

            if(type.equals("shape")) {
            	m = (VisualShape)VisualMember.createVisualMember(doc,resources,null);
            	// The name comes from the file name without its suffix, and sortMembers orders and
            	// deduplicates by that name.
            	m.setName(MiscIO.getFileNameWithoutSuffix(MiscIO.getFileName(url)));
            }
            
            if(m == null)
                throw new RuntimeException("Unsupported object of type: \""+type+"\"");
            else {
            	m.getBounds();
                addShape(m,source);
            }                
            
        }catch(Throwable t) {
        	if(url != null)
        		System.err.println("error reading: "+url);
        	if(source != null)
        		System.err.println("error reading: "+source.getAbsolutePath());
        } finally {
        try {
            if(in != null)
                in.close();
        } catch(IOException e) {}
        }
        
    }    
    
    // loads it.  assumes you already know it is good
    public synchronized void addShape(VisualShape m, File source) {
        // Shapes without a source go to the front and shapes with one are appended; either way the
        // list order only settles at the next sortMembers.
        m.setTransientValue(CoolShapes.IS_COOL_SHAPE,Boolean.TRUE);
        if(source != null)
            visualShapes.add(m);
        else
            visualShapes.insertElementAt(m,0);
        
        if(source != null)
            m.setTransientValue(FILE_SOURCE,source);
        
    }

    /**
     * A RuntimeException from one URL is logged with that URL and rethrown, so the URLs after it
     * are not loaded.
     */
    public void add(URL url[]) {
        for(int i=0;i<url.length;i++) {
        	try {
        		add(url[i],null);
        	} catch (RuntimeException e) {
        		System.err.println("Error reading url: \""+url[i]+"\"");        			
        		throw e;
        	}
        }
    }
    
    
    /**
     * Sorts and deduplicates under the same lock as addShape, then returns a new array, so later
     * list changes do not show in it.
     */
    public synchronized VisualShape[] getVisualShapes() {
        sortMembers();
        return (VisualShape[])visualShapes.toArray(new VisualShape[visualShapes.size()]);
    }
        
    private static boolean searchedYet = false;
    
    public static File findDefaultDirectory() {
        return MiscIO.getMediaDirectory("Cool Shapes");
    }
}
