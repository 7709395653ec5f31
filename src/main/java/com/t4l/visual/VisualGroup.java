package com.t4l.visual;

import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookRenderingInfo;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.effects.ManagedObjectAnimation;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * This is the quintessential group of Visual Members.
 */
public class VisualGroup extends AbstractVisualGroup implements Serializable
{
	static final long serialVersionUID = -1818860572616907886L;
	
	public static final String IS_BUTTON = "button";
	
	/**
	 * Returns whether the node is a button or clip art.
	 */
	public static boolean isButtonOrClipArt(DocumentNode node)
	{
		if (!(node instanceof VisualGroup))
			return false;
			
		VisualGroup g = (VisualGroup)node;
		return g.isButton() || g.isClipArt();
	}

	/**
	 *  Returns whether the node is a button.
	 */
	public static boolean isButton(DocumentNode node)
	{
		if (!(node instanceof VisualGroup))
			return false;
			
		VisualGroup g = (VisualGroup)node;
		return g.isButton();
	}

	/**
	 * Returns whether the node is clip art.
	 */
	public static boolean isClipArt(DocumentNode node)
	{
		if (!(node instanceof VisualGroup))
			return false;
			
		VisualGroup g = (VisualGroup)node;
		return g.isClipArt();
	}
	
	/**
	 * Creates a group from a StAX XML data stream.
	 */
	public static AbstractVisualGroup read(StaxDocumentReader docReader, Hashtable resources, FeedbackMonitor pm)
	{
		XMLEvent event = null;
		Long ID = null;
		Hashtable properties = new Hashtable();

		event = docReader.currentEvent();

		if (event.isStartElement())
		{
			String type = XMLUtils.getAttribute(event, "type", null);
			
			if ((type != null) && type.equals("group"))
			{
				String cid = XMLUtils.getAttribute(event, "id", null);
				if (cid != null)
				{
					ID = Long.decode(cid);
				}
				DocumentNode.loadKeys(docReader, resources, properties);
			}
		}

		Vector kiddos = new Vector();

		try 
		{
			event = null;

			// Each child start tag is handed to createVisualMember, which reads from the same
			// reader. The loop ends at the first child end tag it sees itself, or when the stream
			// ends.
			while (docReader.hasNext())
			{
				event = docReader.nextEvent();
				
			    if (event.isStartElement())
			    {
			        StartElement se = event.asStartElement();
			        
			        if (se.getName().getLocalPart().equals("child"))
			        {
						VisualMember m = VisualMember.createVisualMember(docReader, resources, null);

						kiddos.add(m);
						
						if (m instanceof VisualImage)
						{
						    ((VisualImage)m).resampleCachedPreview(true);
						}
			        }

			    	continue;
			    }

			    if (event.isEndElement())
			    {
			        EndElement se = event.asEndElement();
			        
			        if (se.getName().getLocalPart().equals("child"))
			        {
			             break;
			        }
			    }
			}
		} 
		catch (XMLStreamException e) 
		{
			e.printStackTrace();
		}

		Object vc[] = kiddos.toArray( new Object[kiddos.size()] );
		
		AbstractVisualGroup g = group( vc, docReader, properties, resources );
		
		// Properties are applied after the group exists. A failure on one key is ignored so the
		// rest still apply.
		Enumeration keys = properties.keys();
		while (keys.hasMoreElements())
		{
			try
			{
				String key = (String)keys.nextElement();
				Object value = properties.get(key);

				g.setValue(key, value, true);
			}
			catch (Exception e)
			{
				
			}
		}

		// The stored id is applied only to VisualGroup results. It is also kept as the transient
		// "original id".
		if (ID != null)
		{
			if (g instanceof VisualGroup)
			{
				((VisualGroup)g).setID(ID.longValue());
				g.setTransientValue( "original id", new Long( g.getID() ) );
			}
		}

		// Cancellation is checked only after the whole group is built. A finished monitor counts
		// as cancelled too, and a null monitor never cancels.
		if ((pm != null) && pm.isCancelled())
		{
			throw new UserCancelledException();
		}

		if ((pm != null) && pm.isDone())
		{
			throw new UserCancelledException();
		}

		// A button's outline is recalculated once its children and properties are in place.
		if ((g instanceof VisualGroup) && ((VisualGroup)g).isButton())
		{
			((VisualGroup)g).proofButton();
		}

		return g;
	}

	/**
	 * Creates a VisualGroup from an XML data stream.
	 */
	public static AbstractVisualGroup read(XMLTag tag, Hashtable resources, FeedbackMonitor pm)
	{
		Vector v = new Vector();
		
		for (int a = 0; a < tag.getTagCount(); a++)
		{
			// Cancellation is checked before each child tag and again after grouping.
			if ((pm != null) && pm.isCancelled())
			{
				throw new UserCancelledException();
			}

			if ((pm != null) && pm.isDone())
			{
				throw new UserCancelledException();
			}

			XMLTag t = tag.getTag(a);
			
			if ( t.getName().toLowerCase().equals("child") )
			{
				VisualMember m = VisualMember.createVisualMember(t, resources, pm);
				
				v.add(m);

				if (m instanceof VisualImage)
				{
				    ((VisualImage)m).resampleCachedPreview(true);
				}
			}
		}
		
		Object children[] = v.toArray( new Object[v.size()] );
		AbstractVisualGroup g = group( children, tag, resources );
		
		if ((pm != null) && pm.isCancelled())
		{
			throw new UserCancelledException();
		}

		if ((pm != null) && pm.isDone())
		{
			throw new UserCancelledException();
		}

		if ((g instanceof VisualGroup) && ((VisualGroup)g).isButton())
		{
			((VisualGroup)g).proofButton();
		}

		return g;
	}
	
	private void proofButton()
	{
		if (isButton())
		{
			recalculateOutline();
		}
	}

// PRAGMA MARK: factory methods

	public String getXMLObjectType()
	{
		return "group";
	}

	/**
	 * Grouping is accomplished by using an action.
	 */
	public static void group(DocumentEditor docEditor, Object obj[], boolean asButton)
	{
		try
		{
			GroupAction action = new GroupAction(docEditor, obj, asButton);

			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * It can be useful to ungroup a group.
	 */
	public VisualMember[] ungroup()
	{
		// A locked group is not ungrouped, and an empty array is returned.
		if (isLocked())
		{
			return new VisualMember[0];
		}

		DocumentNode c = getParent();
		VisualMember m[] = new VisualMember[ getChildCount() ];
		
		int i = -1;
		
		if (c != null)
		{
			i = c.getIndex(this);
			c.remove(this);
		}
		
		// Without a parent, or with the group not found in it, the children are not inserted
		// anywhere, but they are still released and returned.
		if (i == -1)
		{
			// no index will be given.
			
			c = null;
		}

		Look myLook = getLook(MOUSE_NULL);
		LookRenderingInfo info = new LookRenderingInfo( getUntransformedBounds() );

		for (int a = 0; a < getChildCount(); a++)
		{
			if (c != null)
			{
				((VisualCanvas)c).insert( getChildAt(a), i + a, false );
			}
			
			m[a] = (VisualMember)getChildAt(a);

			// The group's effect and image filter, when in use for its bounds, are copied into all
			// three looks of each child.
			if (myLook.getEffect().isUsed(info))
			{
				m[a].getLook(MOUSE_NULL).getEffect().assign( myLook.getEffect() );
				m[a].getLook(MOUSE_ROLLOVER).getEffect().assign( myLook.getEffect() );
				m[a].getLook(MOUSE_PRESSED).getEffect().assign( myLook.getEffect() );
			}

			if (myLook.getImageFilter().isUsed(info))
			{
				m[a].getLook(MOUSE_NULL).getImageFilter().assign( myLook.getImageFilter() );
				m[a].getLook(MOUSE_ROLLOVER).getImageFilter().assign( myLook.getImageFilter() );
				m[a].getLook(MOUSE_PRESSED).getImageFilter().assign( myLook.getImageFilter() );
			}

			// Children inherit the group's animation when it is active. Otherwise their own
			// animation is switched off.
			if (isObjectAnimationActive())
			{
				m[a].setObjectAnimation( getObjectAnimation() );
			}
			else
			{
				m[a].setObjectAnimationActive(false);
			}
		}

		// Children are removed from the group only after all of them have been placed and copied.
		while (getChildCount() > 0)
			remove(0);

		return m;
	}

	/**
	 * Returns true if it is allowed to animate this group -
	 * the group consists of only images and shapes - not text -
	 * or is clip art. Buttons are never animated.
	 */
	public boolean isObjectAnimationSupported()
	{
		// Buttons are never animated, even when they hold only images and shapes.
		if (isButton())
		{
			return false;
		}

		return containsOnlyImagesAndShapes(this) || isClipArt();
	}

	/**
	 * The group must contain only images and shapes for animation support.
	 */
	private static boolean containsOnlyImagesAndShapes(VisualGroup group)
	{
		// Nested groups are searched recursively. An empty group passes.
		for (int a = 0; a < group.getChildCount(); a++)
		{
			VisualMember child = (VisualMember)group.getChildAt(a);

			if (child instanceof VisualGroup)
			{
				boolean ok = containsOnlyImagesAndShapes( (VisualGroup)child );
				if (!ok)
				{
					return false;
				}
			}
			else
			{
				boolean isImage = child instanceof VisualImage;
				boolean isShape = child instanceof VisualShape;

				if (!isImage && !isShape)
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Creates a group from a list of selected members.
	 */
	public static AbstractVisualGroup createGroup(Object obj[], XMLTag tag, Hashtable resources)
	{
		// Priority order: netcast, then all shapes, then all text, then fillable and
		// transformable, then transformable, then a plain group. An empty array leaves every flag
		// true and yields a shape group.
		boolean allMembersAreShapes = true;
		boolean allMembersAreText = true;
		boolean allMembersAreFillable = true;
		boolean allMembersAreTransformable = true;
		boolean isNetcast = false;
		
		for (int a = 0; a < obj.length; a++)
		{
			Object o = obj[a];

			if (!(o instanceof CanTransform)) 
			{
				allMembersAreTransformable = false;
			}
				
			// A scroll pane is tested for CanTransform itself, but every type test after this uses
			// its first child.
			if (o instanceof VisualScrollPane)
			{
				o = ((VisualScrollPane)o).getChildAt(0);
			}
			
			if (!(o instanceof VisualShape) && !(o instanceof VisualShapeGroup) ) 
			{
				allMembersAreShapes = false;
			}

			if (!(o instanceof VisualTextBox) && !(o instanceof VisualTextGroup))
			{
				allMembersAreText = false;
			}
			
			if ( !(o instanceof Fillable) && !(o instanceof VisualFillableGroup) ) 
			{
				allMembersAreFillable = false;
			}
			
			if ( (o instanceof VisualShapeGroup) && ( ( (VisualShapeGroup)o ).isClipArt() ) )
			{
				// clip art cannot be a shape group, nor is it fillable
				
				allMembersAreShapes = false;
				allMembersAreFillable = false;
			}
			
			// The loop stops at the first netcast channel, because a netcast wins whatever the
			// later members are.
			if (o instanceof VisualNetcastChannel)
			{
				isNetcast = true;
				break;
			}
		}

		AbstractVisualGroup newGroup;
		
		if (isNetcast)
		{
			// for creating a netcast, where one exists already
			
			newGroup = new VisualNetcast(obj, tag, resources);
		}
		else
		if (allMembersAreShapes)
		{
			// for creating a shape group

			newGroup = new VisualShapeGroup(obj, tag, resources);
		}
		else
		if (allMembersAreText)
		{
			// for creating a text group
			
			newGroup = new VisualTextGroup(obj, tag, resources);
		}
		else
		if ( allMembersAreFillable && allMembersAreTransformable) 
		{
			// for creating a group whose style is defined by the look of its constituent parts
			
			newGroup = new VisualFillableGroup(obj, tag, resources);
		}
		else
		if ( allMembersAreTransformable ) 
		{
			// for creating a group whose style is defined by the look of its constituent parts
			
			newGroup = new VisualTransformableGroup(obj, tag, resources);
		}
		else
		{
			newGroup = new VisualGroup(obj, tag, resources);
		}
		
		return newGroup;
	}

	/**
	 * Creates a new group from a list of objects.
	 */
	public static AbstractVisualGroup createGroup(Object obj[])
	{
		return createGroup(obj, null, null, null);
	}
	
	/**
	 * Creates a new group from a list of objects loaded from disk.
	 */
	public static AbstractVisualGroup createGroup(Object obj[], StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources)
	{
		boolean allMembersAreShapes = true;
		boolean allMembersAreText = true;
		// This matches the XMLTag version; only the constructors called differ.
		boolean allMembersAreFillable = true;
		boolean allMembersAreTransformable = true;
		boolean isNetcast = false;
		
		for (int a = 0; a < obj.length; a++)
		{
			Object o = obj[a];

			if (!(o instanceof CanTransform)) 
			{
				allMembersAreTransformable = false;
			}
				
			if (o instanceof VisualScrollPane)
			{
				o = ((VisualScrollPane)o).getChildAt(0);
			}
			
			if (!(o instanceof VisualShape) && !(o instanceof VisualShapeGroup) ) 
			{
				allMembersAreShapes = false;
			}

			if (!(o instanceof VisualTextBox) && !(o instanceof VisualTextGroup))
			{
				allMembersAreText = false;
			}
			
			if ( !(o instanceof Fillable) && !(o instanceof VisualFillableGroup) ) 
			{
				allMembersAreFillable = false;
			}
			
			if ( (o instanceof VisualShapeGroup) && ( ( (VisualShapeGroup)o ).isClipArt() ) )
			{
				// clip art cannot be a shape group, nor is it fillable
				
				allMembersAreShapes = false;
				allMembersAreFillable = false;
			}
			
			if (o instanceof VisualNetcastChannel)
			{
				isNetcast = true;
				break;
			}
		}

		AbstractVisualGroup newGroup;
		
		if (isNetcast)
		{
			// for creating a netcast, where one exists already
			
			newGroup = new VisualNetcast(obj, docReader, groupProperties, resources);
		}
		else
		if (allMembersAreShapes)
		{
			// for creating a shape group

			newGroup = new VisualShapeGroup(obj, docReader, groupProperties, resources);
		}
		else
		if (allMembersAreText)
		{
			// for creating a text group
			
			newGroup = new VisualTextGroup(obj, docReader, groupProperties, resources);
		}
		else
		if ( allMembersAreFillable && allMembersAreTransformable) 
		{
			// for creating a group whose style is defined by the look of its constituent parts
			
			newGroup = new VisualFillableGroup(obj, docReader, groupProperties, resources);
		}
		else
		if ( allMembersAreTransformable ) 
		{
			// for creating a group whose style is defined by the look of its constituent parts
			
			newGroup = new VisualTransformableGroup(obj, docReader, groupProperties, resources);
		}
		else
		{
			newGroup = new VisualGroup(obj, docReader, groupProperties, resources);
		}
		
		return newGroup;
	}
	
	/**
	 * Groups the given objects and inserts the new group into their parent.
	 */
	public static AbstractVisualGroup group(Object object[])
	{
		return group(object, null, null, null);
	}

	static public AbstractVisualGroup group(Object obj[], StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources)
	{
		DocumentNode parent = null;
		// This stays -1 when no member has a parent, and then nothing is inserted.
		int highestIndex = -1;
		int memberCounter = 0;

		for (int a = 0; a < obj.length; a++)
		{
			if ((obj[a] != null) && (obj[a] instanceof VisualMember) )
			{
				parent = ( (VisualMember)obj[a] ).getParent();
				memberCounter++;

				if (parent != null)
				{
					int i = parent.getIndex( (VisualMember)obj[a] );
					highestIndex = Math.max(highestIndex, i);
				}
			}
		}

		AbstractVisualGroup newGroup = createGroup(obj, docReader, groupProperties, resources);

		if (parent != null)
		{
			// place the group where the rightmost member was
			
			( (VisualCanvas)parent ).insert(newGroup, highestIndex - memberCounter + 1, false);
		}

		return newGroup;
	}
	
	/**
	 * Groups the given objects and inserts the new group into their parent.
	 */
	static public AbstractVisualGroup group(Object obj[], XMLTag tag, Hashtable resources)
	{
		DocumentNode parent = null;
		int highestIndex = -1;
		int memberCounter = 0;

		for (int a = 0; a < obj.length; a++)
		{
			if ((obj[a] != null) && (obj[a] instanceof VisualMember) )
			{
				parent = ( (VisualMember)obj[a] ).getParent();
				memberCounter++;

				if (parent != null)
				{
					int i = parent.getIndex( (VisualMember)obj[a] );
					highestIndex = Math.max(highestIndex, i);
				}
			}
		}

		AbstractVisualGroup newGroup = createGroup(obj, tag, resources);

		if (parent != null)
		{
			// place the group where the rightmost member was
			
			( (VisualCanvas)parent ).insert(newGroup, highestIndex - memberCounter + 1, false);
		}

		return newGroup;
	}
	
	protected VisualGroup(Object obj[], XMLTag tag, Hashtable resources)
	{
		super(obj, tag, resources);
		
		clearCachedImage();

		validateClipArt();
	}
	
	/**
	 * A stored "ungroupable" value of exactly "true" clears clip art, and any other value sets it.
	 * Without that value, a creator that does not contain this application's name marks clip art.
	 * A missing creator leaves the flag unchanged.
	 */
	private void validateClipArt()
	{
		Object ungroupable = getValue(UNGROUPABLE);

		if (ungroupable != null)
		{
			setClipArt( !ungroupable.toString().equals("true") );
		}
		else
		{
			// clip art originates outside this application
			
			Object creator = getValue("creator");
			String appName = Application.getApplicationName();
			
			if ( (creator != null) && (creator.toString().indexOf(appName) == -1) )
			{
				// is from another application
				
				setClipArt(true);
			}
		}
	}

	protected VisualGroup(Object obj[], StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources)
	{
		super(obj, docReader, groupProperties, resources);

		clearCachedImage();
		
		validateClipArt();
	}
	
	protected boolean includeEmptyLinks()
	{
		// Clip art and buttons leave out empty links.
		return !isClipArt() && !isButton();
	}
	
	public void setLocked(boolean b)
	{
		super.setLocked(b);
		// Locks every descendant as well.
		setLocked(this, b);
	}
	
	/**
	 * Recursively locks the group, its elements and its subelements.
	 */
	private void setLocked(VisualComponent n, boolean b)
	{
		// The group itself is skipped because super.setLocked already handled it. Calling the
		// override on this would recurse forever.
		if (n != this)
		{
			n.setLocked(b);
		}

		// Nested groups also run their own override, so deep subtrees may be set more than once,
		// with the same value.
		for (int a = 0; a < n.getChildCount(); a++)
		{
			VisualComponent t = (VisualComponent)n.getChildAt(a);
			
			setLocked(t, b);			
		}
	}
	
    /**
     * Records the animation for this object.
     */
    public void setObjectAnimation(ManagedObjectAnimation e)
    {
		super.setObjectAnimation(e);

		// the children are animated as part of the group,
		// so their own animations are switched off
		
		for (int i = 0; i < getChildCount(); i++)
		{
			VisualMember t = (VisualMember)getChildAt(i);
			t.setObjectAnimationActive(false);
		}
    }

    /**
     * For objects that support animation, this property can
     * be specified.
     */
    public void setObjectAnimationActive(boolean active)
    {
    	super.setObjectAnimationActive(active);

		// the children are animated as part of the group,
		// so their own animations are switched off
		
		for (int i = 0; i < getChildCount(); i++)
		{
			VisualMember t = (VisualMember)getChildAt(i);
			t.setObjectAnimationActive(false);
		}
    }
	
	protected VisualGroup(VisualGroup c)
	{
		assign(c);
	}

	protected VisualGroup()
	{
	}

	/**
	 * Returns the group's name.
	 * If the group is a text bubble, this is a special case because
	 * the assigned name really refers to the text box in the bubble.
	 */
	public String getName()
	{
		// For a text bubble, the name belongs to its text box. If no text box is found, the
		// group's own name is used.
		if ( TextBubbleEditor.isTextBubble(this) )
		{
			VisualMember m = TextBubbleEditor.getTextBox(this);
			
			if (m != null)
			{
				return m.getName();
			}
		}
		
		return super.getName();
	}

	public boolean setName(String s)
	{
		if ( TextBubbleEditor.isTextBubble(this) )
		{
			VisualMember m = TextBubbleEditor.getTextBox(this);
			
			if (m != null)
			{
				return m.setName(s);
			}
		}
		
		return super.setName(s);
	}
	
	/**
	 * Groups do not translate fill geometries.
	 */
	protected void translateFill(double dx, double dy)
	{
	}
	
	/**
	 * Groups do not translate stroke geometries.
	 */
	protected void translateStroke(double dx, double dy)
	{
	}
	
	public void assign(Object c)
	{
		super.assign(c);
		clearCachedImage();
	}
	
	/**
	 * Clears the cached image.
	 */
	public void clearCachedImage()
	{
		// Returns without taking the lock when there is nothing to release.
		if (cache == null)
		{
			return;
		}

		synchronized ( getCacheLock() )
		{
			ImageUtilities.checkinImage(cache);
			setTransientValue(CACHE_IMAGE_PATH, null);
			cache = null;
		}
	}
	
	public boolean canAcceptChild(DocumentNode c)
	{
		return c instanceof VisualMember;
	}
	
	private static String CACHE_IMAGE_PATH = "cached image file path";

	transient BufferedImage cache;
	
	/**
	 * Saves the cached image if the group is dirty.
	 */
	public synchronized void save()
	{
		// The image is written out only when the group is dirty.
		if ( (cache != null) && isDirty() )
		{
			cache(cache, CACHE_IMAGE_PATH);
		}
	}
	
	/**
	 * Saves and releases the cached image.
	 */
	public synchronized void cache()
	{
		// The image is saved before it is checked in, and the field is cleared so that uncache can
		// reload it.
		save();
		ImageUtilities.checkinImage(cache);
		cache = null;
		super.cache();
	}
	
	/**
	 * Uncaches the cached image when required.
	 */
	public void uncache()
	{
		// The image is reloaded only when it is not in memory but a stored path exists. Load
		// failures surface as RuntimeException.
		if ( (cache == null) && (getTransientValue(CACHE_IMAGE_PATH) != null) )
		{
			try 
			{
				cache = uncache(null, CACHE_IMAGE_PATH);
			} 
			catch (Exception e) 
			{
				ErrorManager.println(e);
				throw new RuntimeException( e.getLocalizedMessage() );
			}
		}
		
		super.uncache();
	}

	/**
	 * Returns true if the cached image has been stored away.
	 */
	public boolean isCached()
	{
		boolean b = super.isCached();
		
		// An image that was stored away but not yet reloaded counts as cached.
		if ( (cache == null) && (getTransientValue(CACHE_IMAGE_PATH) != null) )
		{
			return true;
		}
		
		return b;
	}
	
	/**
	 * Returns whether a group is a button.
	 */
	public boolean isButton()
	{
		// A missing value means not a button. A stored value that is not a Boolean throws
		// ClassCastException.
		Boolean b = (Boolean)getValue(IS_BUTTON);
		
		if (b == null)
		{
			return false;
		}
		
		return b.booleanValue();
	}
	
	/**
	 * Sets if this group is a button.
	 */
	public void setButton(boolean newValue)
	{
		setValue(IS_BUTTON, new Boolean(newValue));
	}
	
	/**
	 * Translates the group and shifts the cached image offsets accordingly.
	 */
	public synchronized void translateMember(double dx, double dy)
	{
		// A locked group neither moves nor touches its cache offsets.
		if ( isLocked() )
			return;
		
		super.translateMember(dx, dy);

		// The recorded clipping area is shifted in place. The dx and dy deltas accumulate, so the
		// cached image can be drawn at an offset without re-rendering. Two moves of 5 and 3 leave
		// a stored dx of 8.
		Rectangle2D r = (Rectangle2D)getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
		
		if (r != null)
		{
			r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		}
		
		Double d = (Double)getTransientValue(CACHED_IMAGE_DX);
		
		if (d != null) 
		{
			d = new Double( d.doubleValue() + dx );
		}
		else
		{
			d = new Double(dx);
		}
		
		setTransientValue(CACHED_IMAGE_DX, d, true);
		
		d = (Double)getTransientValue(CACHED_IMAGE_DY);
		
		if (d != null) 
		{
			d = new Double( d.doubleValue() + dy );
		}
		else
		{
			d = new Double(dy);
		}
		
		setTransientValue(CACHED_IMAGE_DY, d, true);
	}
	
	/**
	 * Groups with children that cannot be cached are not cacheable.
	 */
	public boolean isPaintCacheable(boolean previewMode)
	{
		// Buttons never use the cache, and neither does a group with any child that cannot be
		// cached.
		if (isButton())
		{
			// never cache a button! 
			// the user may change properties midstream...
			
			return false;
		}
		
		for (int i = 0; i < getChildCount(); i++)
		{
			DocumentNode node = getChildAt(i);
			
			if ( (node instanceof VisualMember) && !((VisualMember)node).isPaintCacheable(previewMode) )
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Painting is done entirely in paintMemberChildren, so the group's cache can take over.
	 */
	public void paintMember(float frame, Graphics2D g)
	{
		// this is done in paintMemberChildren()
		// because groups can be cached, and this
		// must override the normal functionality.
	}

	private static AffineTransform identityTransform = new AffineTransform();
	private static final String CACHED_UNTRANSFORMED_CLIPPING = "cached untransformed clipping";
	private static final String CACHED_IMAGE_DEST = "cached image clipping";
	private static final String CACHED_IMAGE_TRANSFORM = "cached image transform";
	private static final String CACHED_IMAGE_DY = "cached image dy";
	private static final String CACHED_IMAGE_DX = "cached image dx";
	private static boolean debug = false;
	transient BufferedImage groupCache;
	

	/**
	 * An alternative version of paintMemberChildren() that caches the
	 * children in an image the size of the group's bounds.
	 */
	protected synchronized void paintMemberChildren_new(float frame, Graphics g, boolean previewMode)
	{
		Graphics2D g2 = (Graphics2D)g.create();
		
		Object v = g2.getRenderingHint( KEY_RESOLUTION );
		Object pb = g2.getRenderingHint( KEY_PLAYBACK_MODE );
		Object tn = g2.getRenderingHint( KEY_THUMBNAIL_RENDER );

		boolean isThumbnail = (tn != null) && (tn == VisualComponent.VALUE_THUMBNAIL_RENDER_TRUE);
		
		boolean isvgm = (getParent() instanceof VisualGroup)
		                 && (getAlpha() < 0.99);
		
		if ( ( (v != null) && v.equals(VALUE_RESOLUTION_QUALITY) && !isvgm ) ||
				!isPaintCacheable(previewMode) )
		{
			if (debug)
				System.out.println("PAINTING (" + getUniqueID() + ")" + " with detail" );
			
			super.paintMemberChildren(frame, g, previewMode);
			return;
		}

		Rectangle2D bounds = getBounds();
		
		// This variant's image matches the group bounds and is released and refilled whenever the
		// group is dirty.
		if ( isDirty() && (groupCache != null) )
		{
			ImageUtilities.checkinImage(groupCache);
			groupCache = null;
		}
		
		if (groupCache == null)
		{
			groupCache = ImageUtilities.checkoutImage( (int)bounds.getWidth(), (int)bounds.getHeight() );
		}
		
		if ( isDirty() )
		{
			Graphics2D g3 = groupCache.createGraphics();
			
			g3.setComposite(AlphaComposite.Clear);
			g3.fillRect(0, 0, groupCache.getWidth(), groupCache.getHeight());
			
			g3.setComposite(AlphaComposite.SrcOver);
			
			g3.setRenderingHints(qualityHints);
			g3.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS,
					VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
			g3.setRenderingHint(KEY_RESOLUTION, VALUE_RESOLUTION_QUALITY);
			super.paintMemberChildren(frame, g3, previewMode);
			
			g3.dispose();
		}
		
		g2.translate(-bounds.getX(), -bounds.getY());
		
		drawImage( g2, groupCache, getBounds(), null );
		
		g2.dispose();
	}
	
	protected void paintMemberChildren(float frame, Graphics g, boolean previewMode)
	{
		// The cache image is read and replaced under the same lock that clearCachedImage uses.
		synchronized ( getCacheLock() )
		{
			// g is already transformed
	
			Graphics2D g2 = (Graphics2D)g;
		
			Object v = g2.getRenderingHint( KEY_RESOLUTION );
			Object pb = g2.getRenderingHint( KEY_PLAYBACK_MODE );
			Object tn = g2.getRenderingHint( KEY_THUMBNAIL_RENDER );
	
			boolean dirty = isDirty();
			boolean isThumbnail = (tn != null) && (tn == VisualComponent.VALUE_THUMBNAIL_RENDER_TRUE);
			
			boolean isvgm = (getParent() instanceof VisualGroup)
			                 && (getAlpha() < 0.99);
			
			// Children are drawn straight to g when quality resolution is requested, or when any
			// child cannot be cached. A member of a group whose alpha is below 0.99 still goes
			// through the cache, even at quality resolution.
			if ( ( (v != null) && v.equals(VALUE_RESOLUTION_QUALITY) && !isvgm ) ||
					!isPaintCacheable(previewMode) )
			{
				if (debug)
					System.out.println("PAINTING " + this + " (" + getUniqueID() + ")" + " with detail" );
				
				super.paintMemberChildren(frame, g, previewMode);
				return;
			}
	
			g2 = (Graphics2D)g.create();
				
			Rectangle2D untransformedBounds = getUntransformedBounds();
			Shape s = g2.getClip();
			
			Rectangle2D untransformedClippedBounds = untransformedBounds;
			
			if (s != null)
			{
				// g is already transformed, so the clip bounds here are in the group's
				// untransformed space.
				Rectangle2D untransformedClipping = g2.getClip().getBounds2D();
						
				untransformedClippedBounds = untransformedBounds.createIntersection(untransformedClipping);
			}
			
			Rectangle2D lastUntransformedClippedBounds;
			lastUntransformedClippedBounds = (Rectangle2D)getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
	
			boolean overlap = false;
			
			// The last clipped area is widened by 0.01 on every side so that tiny floating-point
			// drift does not count as leaving the cached area. Only a real move past the old edge
			// marks the cache dirty.
			if (lastUntransformedClippedBounds != null)
			{
				// always grow the bounds bigger, so that we only recalculate when 
				// clearly the object has moved past a point where it was drawn before
				
				Rectangle2D r = new Rectangle2D.Double(
						lastUntransformedClippedBounds.getX() - 0.01,
						lastUntransformedClippedBounds.getY() - 0.01,
						lastUntransformedClippedBounds.getWidth() + 0.02,
						lastUntransformedClippedBounds.getHeight() + 0.02);
				
				if (r.contains(untransformedClippedBounds))
				{
					overlap = true;
				}
			}
			
			if (!overlap)
			{
				dirty = true;
				
				if ( (lastUntransformedClippedBounds != null) && debug)
				{	
					System.out.println("\t" + lastUntransformedClippedBounds.contains(untransformedClippedBounds) + 
								" " + untransformedClippedBounds +
								" " + lastUntransformedClippedBounds);
				}
			}
	
			AffineTransform transform = g2.getTransform();
	
			// From here on, g2 works in device space. bounds is the outline mapped by the saved
			// transform.
			g2.setTransform( identityTransform );
			
			Rectangle bounds = MiscAWT.getBounds( getUntransformedOutline(), transform, null ).getBounds();
			
			Rectangle graphicsClipping = g2.getClipBounds();
			Rectangle clippedBounds = bounds;
			
			if (graphicsClipping != null)
			{	
				// The device area that covers the untransformed clipped area, which is stored with
				// the image, so that a later area inside the stored one is inside the image too.
				clippedBounds = bounds.intersection( MiscAWT.getBounds( untransformedClippedBounds, transform, null ).getBounds() );
			}
			
			//
			// We must account for the width of the strokes.
			//
			// Because the strokes of the children were not taken into account
			// in the getUntransformedOutline call, the drawing would not 
			// be centered.  Therefore, whenever we have a stroke, we grow
			// the final clipping by just a little bit due to that fact.
			//
			int w = 0;
			// Padding for child strokes, which the outline ignores. Each stroked child gives a
			// pixel width w2, multiplied by the larger scale of this group's transform (m2) and of
			// the child's transform, and w keeps the largest result. For a BasicStroke of width 3
			// with miter limit 10, w2 = max(3 + 1, 10 + 1) = 11.
			float m2 = (float)Math.max(getTransform().getScaleX(), getTransform().getScaleY());
				
			for (int a = 0; a < getChildCount(); a++)
			{
				VisualMember m = (VisualMember)getChildAt(a);
				int w2 = 0;
	
				if (m instanceof HasStroke)
					{				
					HasStroke h = (HasStroke)m;
					
					if ( h.isStrokeActive() ) 
					{
						Stroke s3 = h.getStroke();
	
						
						if (s3 instanceof BasicStroke)
						{
							w2 = (int)( ((BasicStroke)s3).getLineWidth() + 1);
							w2 = Math.max(w2, (int)(((BasicStroke)s3).getMiterLimit() + 1) );
						}
						
						else
						if (s3 instanceof WaveStroke)
						{
							w2 = (int)( ((WaveStroke)s3).getLineWidth() + 1);
							w2 += (int)( ((WaveStroke)s3).getWaveAmplitude() + 1);
						}
						else
						if (s3 instanceof StyledStroke)
						{
							w2 = (int)( ((StyledStroke)s3).width + 1);
						}
						else
						{
							w2 = 0;
						}
						
						AffineTransform t = m.getTransform();
	
						w = Math.max(w, 
								(int)( w2 * m2 * Math.max(t.getScaleX(), t.getScaleY() + 1) ) );
					}
				}
			}
			
			if (w != 0)
			{			
				// Half the padding goes on each side, rounded up. For w = 7, each side grows by 4
				// and the width and height grow by 8.
				w = (w + 1) / 2;
				
				clippedBounds.x -= w;
				clippedBounds.y -= w;
				clippedBounds.width += 2 * w;
				clippedBounds.height += 2 * w;
			}
			
			if (debug)
			{
				if (cache == null)
					System.out.println("PAINTING " + this + " (" + getUniqueID() + ")---------" + " " + transform);
				else
					System.out.println("PAINTING " + this + " (" + getUniqueID() + ")---------" + " " + transform + " " + cache.getWidth() + " " + cache.getHeight());
			}
			
			AffineTransform lastTransform;
			
			lastTransform = (AffineTransform)getTransientValue(CACHED_IMAGE_TRANSFORM);
			
			// if the last transform was the identity transform, we 
			// cannot use it
			
			if ((lastTransform != null) && lastTransform.isIdentity())
			{
				dirty = true;
			}
	
			// Only the absolute x and y scale entries of the two matrices are compared.
			// Translation and sign flips keep the cache, and the cached image is moved and mapped
			// at draw time instead.
			if ( !dirty && (cache != null) )
			{
				double d1[] = new double[6];
				double d2[] = new double[6];
				
				lastTransform.getMatrix(d1);
				transform.getMatrix(d2);
				
				// we need to compare the transform matrices to see whether we should 
				// stop using the transformed draw
				
				if ( (Math.abs( d1[0] ) != Math.abs( d2[0] ) ) ||
						(Math.abs( d1[3] ) != Math.abs( d2[3] ) ) )
				{
					dirty = true;
				}
			}
			
			if (cache != null)
			{
				//
				// we need to save a more exacting image only when the 
				// zoom level has changed drastically
				//
				
				long newArea1 = clippedBounds.width * clippedBounds.height;
				long oldArea1 = cache.getWidth() * cache.getHeight();
				
				if ( (clippedBounds.width > cache.getWidth()) || (clippedBounds.height > cache.getHeight()) || 
						(newArea1 < oldArea1) && (newArea1 < oldArea1 * 0.6) )
				{
					// larger than, or considerably smaller than, the last cache...
					
					dirty = true;
				}
			}
			
			Rectangle destRect;
			
			if ( !dirty && (cache != null) )
			{
				try
				{
					Double dx = (Double)getTransientValue(CACHED_IMAGE_DX);
					Double dy = (Double)getTransientValue(CACHED_IMAGE_DY);
					
					if (dx == null)
					{
						dx = new Double(0);
					}
					
					if (dy == null)
					{
						dy = new Double(0);
					}
					
					// For a cache hit, the current device transform is applied first, then the
					// offsets gathered by translateMember, then the inverse of the transform
					// recorded at render time. This maps the device pixels from render time onto
					// the present position. A non-invertible recorded transform ends up as a
					// RuntimeException.
					destRect = (Rectangle)getTransientValue(CACHED_IMAGE_DEST);
					
					g2.transform( transform );
					g2.translate(dx.doubleValue(), dy.doubleValue() );
					g2.transform( lastTransform.createInverse() );
				}
				catch (Exception e)
				{
					ErrorManager.println(e);
					throw new RuntimeException( e.getLocalizedMessage() );
				}
			}
			else
			{
				needsToCache = true;
	
				Graphics2D g3 = null;
				
				if (cache != null)
				{
					long newArea = clippedBounds.width * clippedBounds.height;
					long oldArea = cache.getWidth() * cache.getHeight();
					
					// This is the same size rule as above, seen from the reuse side. A
					// large-enough image is cleared to transparent and drawn into again instead of
					// being checked out anew.
					if ( (clippedBounds.width <= cache.getWidth()) && (clippedBounds.height <= cache.getHeight()) 
					 &&
					        	((newArea >= oldArea) || !(newArea < oldArea * 0.6)) )
					{
						// we can reuse the image...  similar characteristics
						
						if (debug)
						System.out.println("\t" + "(" + getUniqueID() + ")" + " recycled image " + cache.getWidth() + " " + cache.getHeight() + " " + clippedBounds);
						
						g3 = cache.createGraphics();
						
						g3.setComposite(AlphaComposite.Clear);
						g3.fillRect(0, 0, cache.getWidth(), cache.getHeight());
						
						g3.setComposite(AlphaComposite.SrcOver);
					}
					else
					{
						if (debug)
						System.out.println("\t" + "(" + getUniqueID() + ")" + " destroyed image " + cache.getWidth() + " " + cache.getHeight() + " " + clippedBounds);
						
						// destroy the old image
						
						ImageUtilities.checkinImage(cache);
						cache = null;
					}
				}
				
				// An empty clipped area leaves nothing to draw or record.
				if ( (clippedBounds.width <= 0) || (clippedBounds.height <= 0) )
				{
					// if there is nothing to draw, return
					
					return;
				}
	
				if (cache == null)
				{
					// we need a new image
					
					cache = ImageUtilities.checkoutImage(
							clippedBounds.width, clippedBounds.height, BufferedImage.TYPE_INT_ARGB, true);
					
					g3 = cache.createGraphics();
					
					if (debug)
					System.out.println("\t" + "(" + getUniqueID() + ")" + " created image " + cache.getWidth() + " " + cache.getHeight());
				}
				
				// The image's top-left is the clipped area's corner in device space, so children
				// are drawn through the full device transform shifted by that corner.
				g3.translate( -clippedBounds.getX(), -clippedBounds.getY() );
				g3.transform( transform );
				
				g3.setRenderingHints(qualityHints);
				g3.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS,
						VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
				g3.setRenderingHint(KEY_RESOLUTION, VALUE_RESOLUTION_QUALITY);
				super.paintMemberChildren(frame, g3, previewMode);
				
				g3.dispose();
				
				dirty = false;
				
				if (debug)
				System.out.println("\t" + "(" + getUniqueID() + ")" + " rendered members");
	
				destRect = clippedBounds;
	
				g2.setTransform( identityTransform );
				
				// The render-time transform and destination are recorded for later cache hits. The
				// translate offsets are reset because the new image already includes every move.
				setTransientValue(CACHED_IMAGE_TRANSFORM, transform, true);
				setTransientValue(CACHED_IMAGE_DEST, clippedBounds, true);
				// The new clipped area is stored only when the cache is being redrawn. While it
				// stays inside the stored area, the stored area is not replaced.
				setTransientValue(CACHED_UNTRANSFORMED_CLIPPING, untransformedClippedBounds, true);
				
				setTransientValue(CACHED_IMAGE_DY, null, true);
				setTransientValue(CACHED_IMAGE_DX, null, true);
			}
				
			// The whole cached region, from the image origin, is drawn into the destination
			// rectangle.
			Rectangle croppingRect = new Rectangle( 0, 0, destRect.width, destRect.height );
			
			if (cache != null)
			{
				drawImage( g2, cache, destRect, croppingRect );
			}
	
			g2.dispose();
		}
	}
	
	public boolean getAllowsChildren()
	{
		// Clip art is treated as a leaf that cannot take children.
		if ( isClipArt() )
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	public boolean isLeaf()
	{
		if ( isClipArt() )
		{
			return true;
		}
		else
		{
			return super.isLeaf();
		}
	}
	
	public boolean setValue(String key, Object v)
	{
		boolean b = super.setValue(key, v);
		
		if (b)
		{
			// A successful change to the button flag recalculates the outline.
			if ( key.equals(IS_BUTTON) )
			{
				proofButton();
			}
		}
		
		return b;
	}
	
	public void trimProperties()
	{
		super.trimProperties();
	
		for (int a = 0; a < getChildCount(); a++)
		{
			VisualMember m = (VisualMember)getChildAt(a);
			
			// Only an explicit FALSE is removed. A TRUE value stays.
			if (m.getValue(WAS_SHADOW_ACTIVE) != null)
			{
				Boolean b = (Boolean)m.getValue(WAS_SHADOW_ACTIVE);
				
				if ( b.equals(Boolean.FALSE) )
				{
					m.setValue(WAS_SHADOW_ACTIVE, null, true);
				}
			}
		}
	}
	
	private static final String WAS_SHADOW_ACTIVE = "was shadow active";
	
	private static String UNGROUPABLE = "ungroupable";
	private static String CLIP_ART = "clip_art";
	
	public void setClipArt(boolean b)
	{
		setValue(CLIP_ART, new Boolean(b), true);
	}
	
	/**
	 * Returns true if this group should be considered clip art.
	 * Clip art gets special treatment because it is expected to be static - no editing is harmful to it.
	 */
	public boolean isClipArt()
	{
		// A missing value means not clip art. A value that is not a Boolean throws
		// ClassCastException.
		Object v = getValue(CLIP_ART);
		
		if (v == null)
		{
			return false;
		}

		return ( (Boolean)v ).booleanValue();
	}
	
	/**
	 * Replaces any VisualGroup child nodes that are non-clip art with just the nodes they
	 * represent.  This is useful for selections, etc where we're interested in visual members
	 * and not the structure of their content.
	 */
	public static DocumentNode[] expandNonClipArt(DocumentNode nodes[], boolean recursive)
	{
		List expandedNodes = Arrays.asList( nodes );
		List beforeNodes;
		
		// With recursive set, passes repeat until one pass leaves the nodes unchanged.
		do {
			beforeNodes = expandedNodes;
			expandedNodes = expandNonClipArtOnce( expandedNodes );
		} while (recursive && !expandedNodes.equals(beforeNodes));
		
		return DocumentNodeUtils.toDocumentNodeArray(expandedNodes);
	}

	/**
	 * Replaces any VisualGroup child nodes that are non-clip art with just the nodes they
	 * represent.  This is useful for selections, etc where we're interested in visual members
	 * and not the structure of their content.  Single argument version for convenience.
	 */
	public static DocumentNode[] expandNonClipArt(DocumentNode node, boolean recursive)
	{
		return expandNonClipArt( new DocumentNode[] { node }, recursive );
	}

	private static ArrayList expandNonClipArtOnce(List nodes)
	{
		ArrayList expandedNodes = new ArrayList();
		Iterator nodeIter = nodes.iterator();

		while (nodeIter.hasNext())
		{
			Object o = nodeIter.next();
		
			// Clip art groups are kept whole. Other groups are replaced by their children.
			if ( (o instanceof VisualGroup) && !((VisualGroup)o).isClipArt() )
			{
				expandedNodes.addAll( Arrays.asList( ((VisualGroup)o).getChildArray() ) );
			}
			else
			{
				expandedNodes.add(o);
			}
		}

		return expandedNodes;
	}
	
	/**
	 * The root image filter is whatever the super class would say if
	 * the group is clip art; otherwise there is none.
	 */
	public ImageFilter[] getRootImageFilter()
	{
		// Text bubbles and groups that are not clip art report no root filter.
		if ( TextBubbleEditor.isTextBubble(this) )
		{
			// special case: text bubbles have no root image filter
			
			return null;
		}

		if ( isClipArt() )
		{
			return super.getRootImageFilter();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Scales the children into the new bounds and flushes the
	 * cached shapes, which become invalid when the size changes.
	 */
	public void setUntransformedBounds(Rectangle2D rect)
	{
		Rectangle2D oldRect = getUntransformedBounds();
		// Each child's bounds, without effects, are mapped from the old group bounds onto the new
		// ones. Cached shapes are flushed afterwards because they depend on size.
		RectangularTransform rt = new RectangularTransform(oldRect, rect);
		
		// map each child's bounds into the new bounds
		
		for (int a = 0; a < getChildCount(); a++)
		{
			VisualMember m = (VisualMember)getChildAt(a);
			
			Rectangle2D oldMemberBounds = m.getBoundsWithoutEffects();
			Rectangle2D newMemberBounds = rt.transform(oldMemberBounds);

			m.setBounds(newMemberBounds);			
		}
		
		super.clearCachedShapes(true);
	}
}
