package com.t4l.obj.animation;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * Keeps the set of VisualMembers to animate and the current mode for one canvas, and shares one
 * static Timer among all instances.
 */
public class ObjectAnimationMgr
{
    /*
     * public constants / Enumeration type data members
     */
    public static final short ANIMATION_UNDEFINED_MODE = -1;
    /**
     * Mode values run from -1 to 2; setAnimationMode rejects anything outside that range.
     */
    public static final short PROPERTY_EDITING_MODE = 0;
    public static final short ANIMATION_RUNTIME_MODE = 1;
    public static final short ANIMATION_PREVIEW_MODE = 2;
    /**
     * Upper bound for the range check; a mode added after preview needs this moved to it.
     */
    protected static final short FINAL_ANIMATION_MODE = ANIMATION_PREVIEW_MODE;

    /**
     * Starts undefined, so inEditOrPreviewMode is false until a mode is set.
     */
    protected short m_objAnimationMode = ANIMATION_UNDEFINED_MODE;

    /*
     * protected data members
     */
    protected VisualCanvasPanel m_vcp = null; // reference to the VisualCanvasPanel that encapsulates the VisualCanvas
    protected VisualCanvas m_canvas = null; // reference to the VisualCanvas that this manager animates
    protected SelectionModel m_selModel = null; // reference to the Document instance's SelectionModel
    protected VisualPathControls m_vpc = null;
    protected Vector m_VM_Vector = null;
    protected Vector m_Controller_Vector = null;

    /**
     * Shared by all instances; 30 fps gives a delay of 1000 / 30 = 33 ms after integer division.
     */
    static int sm_fps = 30; // default animation rate
    /**
     * Created with no listener; listeners are added through getMasterAnimClock.
     */
    static public Timer sm_masterAnimClock = new Timer(1000 / sm_fps, null);

    static
    {
        // The clock starts when the class loads, before any manager is constructed.
        sm_masterAnimClock.start();
    }
    /*
     * constructors
     */

    public ObjectAnimationMgr( VisualCanvas in_vc, int in_fps, VisualCanvasPanel in_vcp, VisualPathControls in_vpc, SelectionModel in_selModel )
            throws IllegalArgumentException
    {
        // must supply a valid VisualCanvas!
        if (null == in_vc)
        {
            throw new IllegalArgumentException("Cannot initialize this Manager with a null VisualCanvas argument");
        }
        m_canvas = in_vc;

        // A non-positive rate keeps the previous shared rate, so the division below never gets a
        // zero. Any rate above 1000 gives a delay of 0.
        if (0 < in_fps)
            sm_fps = in_fps;
        // This changes the delay for every instance. It runs before the null checks below, so a
        // constructor that then throws has still changed the shared rate.
        sm_masterAnimClock.setDelay(1000 / sm_fps);
        // When handlers fall behind, queued ticks merge into one instead of firing in a burst.
        sm_masterAnimClock.setCoalesce(true);

        if (null == in_vcp)
        {
            throw new IllegalArgumentException("Cannot initialize this Manager with a null VisualCanvasPanel");
        }
        m_vcp = in_vcp;

        if (null == in_vpc)
        {
            throw new IllegalArgumentException("Cannot initialize this Manager with null VisualPathControls");
        }
        m_vpc = in_vpc;

        if (null == in_selModel)
        {
            throw new IllegalArgumentException("Cannot initialize this Manager with a null SelectionModel");
        }
        m_selModel = in_selModel;

        m_VM_Vector = new Vector();
    }

    /**
     * Leaves the canvas, panel, path controls and selection model null, and leaves the shared rate
     * and clock unchanged.
     */
    public ObjectAnimationMgr()
    {
        // initialize the data Vector
        m_VM_Vector = new Vector();
    }

    /**
     * addMemberToAnimate
     * 
     * appends a non-null VisualMember to the Vector of members to animate
     * 
     * @param in_vm the input VisualMember to append to the Vector
     * 
     * @return true if the VisualMember was successfully appended, else false
     */
    public boolean addMemberToAnimate( VisualMember in_vm ) throws IllegalArgumentException
    {
        // first make sure we are not adding a null VisualMember instance
        if (null == in_vm)
        {
            throw new IllegalArgumentException("Cannot add a null VisualMember to the ObjectAnimation list");
        }

        // next check to see if it has already been added
        if (m_VM_Vector.contains(in_vm))
            return false;

        // finally add the VisualMember to the Vector instantiated at Object creation
        boolean success;
        // Vector.add always returns true, so this method returns false only for a duplicate.
        success = m_VM_Vector.add(in_vm);
        return success;
    }

    /**
     * removeMemberToAnimate
     * 
     * removes a non-null VisualMember from the Vector of members to animate
     * 
     * @param in_vm the input VisualMember to remove from the Vector
     * 
     * @return true if the VisualMember was successfully removed, else false
     */
    public boolean removeMemberToAnimate( VisualMember in_vm ) throws IllegalArgumentException
    {
        // first make sure we are not removing a null VisualMember instance
        if (null == in_vm)
        {
            throw new IllegalArgumentException("Cannot remove a null VisualMember from the ObjectAnimation list");
        }

        // next remove the VisualMember, if it has been added
        boolean success;
        // Removes by equals. Only one copy can exist, because add rejects duplicates.
        success = m_VM_Vector.remove(in_vm);
        return success;
    }

    /**
     * countMembersToAnimate
     * 
     * reflects the count of the total number of non-null VisualMembers in the Vector
     * 
     * @return the number of non-null VisualMembers in the Vector
     */
    public int countMembersToAnimate()
    {
        // Null is never counted, because add rejects null.
        return (m_VM_Vector.size());
    }

    /**
     * getMasterAnimClock
     * 
     * exposes a static handle to the master animation clock Timer
     * 
     * @return the handle to the master animation clock Timer
     */
    public Timer getMasterAnimClock()
    {
        // This is the same Timer for every instance, so changes to it affect all managers.
        return sm_masterAnimClock;
    }

    /**
     * getFramesPerSecond
     * 
     * exposes the stored master animation clock FPS rate
     * 
     * @return the value of the master animation clock Timer rate, in frames per second
     */
    public int getFramesPerSecond()
    {
        return sm_fps;
    }

    /**
     * setFramesPerSecond
     * 
     * sets the stored FPS rate of the animation clock
     * 
     * @param in_fps the positive frame per second rate
     * 
     * @return true if the rate was accepted, else false
     */
    public boolean setFramesPerSecond( int in_fps )
    {
        // Stores the rate only; the running clock keeps its delay until a constructor calls
        // setDelay again.
        if (0 >= in_fps)
            return false;
        sm_fps = in_fps;
        return true;
    }

    /**
     * getAnimationMode
     * 
     * reflects the animation progress state of the VisualCanvas represented by this instance
     * 
     * @return the state of the animation/editing instance: 0 for edit, 1 for run-time animation and 2 for animation preview
     */
    public int getAnimationMode()
    {
        return m_objAnimationMode;
    }

    /**
     * True for modes 0 and 2, false for undefined (-1) and run-time (1).
     */
    public boolean inEditOrPreviewMode()
    {
        if (PROPERTY_EDITING_MODE == m_objAnimationMode
                || ANIMATION_PREVIEW_MODE == m_objAnimationMode)
            return true;
        return false;
    }

    /**
     * setAnimationMode
     * 
     * sets the animation progress state of the VisualCanvas represented by this instance
     * in_animationMode is validated against the ObjectAnimationMgr constant mode enumeration, which ranges from -1 to ANIMATION_PREVIEW_MODE
     * 
     *@param in_animationMode the animation mode to set for this instance
     * 
     * @return true if the mode was in range and changed, else false
     */
    public boolean setAnimationMode( short in_animationMode )
    {
        // first make sure this is in-range
        if ((ANIMATION_UNDEFINED_MODE > in_animationMode)
                || (FINAL_ANIMATION_MODE < in_animationMode))
            return false;

        // then if it is a change from the current setting, set it!
        if (m_objAnimationMode == in_animationMode)
            return false;
        // False is returned both when the mode is out of range and when it is unchanged, so
        // callers cannot tell the two apart.
        m_objAnimationMode = in_animationMode;
        return true;
    }

    /**
     * DocumentEditor whose getters all return null and whose setters and save all report false.
     */
    protected class TestDocumentEditorStub implements DocumentEditor
    {
        public TestDocumentEditorStub()
        {
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentEditor#get(java.lang.Object, java.lang.Object)
         */
        public Object get( Object key, Object defaultValue )
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentEditor#getActionManager()
         */
        public ActionManager getActionManager()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentEditor#getDocumentManager()
         */
        public DocumentManager getDocumentManager()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentEditor#getPreferenceManager()
         */
        public PreferenceManager getPreferenceManager()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentEditor#getRepaintable()
         */
        public Repaintable getRepaintable()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentEditor#getRootFrame()
         */
        public JFrame getRootFrame()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentEditor#getSelectionModel()
         */
        public SelectionModel getSelectionModel()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentEditor#release()
         */
        public void release()
        {
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentEditor#reset()
         */
        public void reset()
        {
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentEditor#set(java.lang.Object, java.lang.Object)
         */
        public boolean set( Object key, Object newValue )
        {

            return false;
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentContainer#getName()
         */
        public String getName()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentContainer#isRenameable()
         */
        public boolean isRenameable()
        {
            return false;
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentContainer#setName(java.lang.String)
         */
        public boolean setName( String name )
        {
            return false;
        }

        /* (non-Javadoc)
         * @see com.t4l.util.Saveable#isDirty()
         */
        public boolean isDirty()
        {
            return false;
        }

        /* (non-Javadoc)
         * @see com.t4l.util.Saveable#save()
         */
        public boolean save() throws Exception
        {
            return false;
        }

        /* (non-Javadoc)
         * @see com.t4l.doc.DocumentEditor#getDocument()
         */
        public Document getDocument()
        {
            return null;
        }
    }

    /**
     * Inner class, so creating one needs an enclosing ObjectAnimationMgr instance; it only
     * forwards to the panel constructors.
     */
    public class TestVCPstub extends VisualCanvasPanel
    {
        private static final long serialVersionUID = 8952195631451519197L;

        public TestVCPstub( VisualDocumentEditor in_editor )
        {
            super(in_editor);
        }

        public TestVCPstub( VisualDocumentEditor in_editor, VisualCanvas in_canvas )
        {
            super(in_editor, in_canvas);
        }
    }

    /**
     * Paint that gives no PaintContext and reports transparency 0.
     */
    public class TestPaintStub implements Paint
    {
        public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints )
        {
            return null;
        }

        public int getTransparency()
        {
            return 0;
        }
    }

    /**
     * Canvas subclass that only forwards to the VisualCanvas constructors.
     */
    public class TestVisualCanvasStub extends VisualCanvas
    {
        private static final long serialVersionUID = -1393105466050622977L;

        /**
         * @param fill
         * @param width
         * @param height
         */
        public TestVisualCanvasStub( Paint fill, int width, int height )
        {
            super(fill, width, height);
        }

        public TestVisualCanvasStub( VisualCanvas vc )
        {
            super(vc);
        }
    }
}
