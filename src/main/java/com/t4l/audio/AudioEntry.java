/*
 * Models one audio clip as a leaf document node whose state lives in the node's key/value
 * properties: start time, current and natural durations, current and original files, looping,
 * volume and data type. Entries come from a file on disk, copied to a temporary file unless it
 * already is one, from a parsed XML tag or streaming reader, from a copy of another entry, or from
 * Java serialization. Playback, waveform, data-type and editing requests are handed to
 * AudioUtilities with this entry as argument. Natural duration and data type are computed on first
 * request and cached in the properties, and setFile clears the duration cache and resets the clip
 * duration whenever the file changes. When written as XML, the file properties are withheld from
 * the generic output and written instead as attached resources.
 */
package com.t4l.audio;

import com.t4l.io.FileManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.DomUtils;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Shape;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.event.ChangeListener;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AudioEntry extends DocumentNode implements Serializable
{
	private static final long serialVersionUID = -320335922227490729L;
	public static final String START_TIME_KEY = "start time";
	public static final String NATURAL_DURATION_KEY = "original duration";
	public static final String DURATION_KEY = "duration";
	public static final String ORIGINAL_FILE_KEY = "original file";
	public static final String FILE_KEY = "file";
	public static final String LOOPING_KEY = "looping";
	public static final String DATA_TYPE_KEY = "data type";
	public static final String VOLUME_KEY = "volume";
	public static final String ORIGINAL_VOLUME_KEY = "original." + VOLUME_KEY;
	
	public String getDataType()
	{
		// A cached value wins; otherwise AudioUtilities works the type out and it is stored so
		// later calls skip that work.
		String s = (String) getValue( DATA_TYPE_KEY );
		if( s != null )
			return s;
		s = AudioUtilities.getDataType(this);
		setValue(DATA_TYPE_KEY, s);
		return s;		
	}
	
	
	public AudioEntry()
	{
				
	}
	
	public AudioEntry( final AudioEntry c )
	{		
		// Copies the other entry's property values into this new node.
		assignValues(c, true);
	}
	
	public AudioEntry( XMLTag tag, final Hashtable resources, FeedbackMonitor pm )
	{
		// Keys are loaded as stored, so the file properties arrive as URLs rather than Files.
		loadKeys( tag, resources );
		// The stored duration is read now because setFile below overwrites it with the natural
		// duration; it is put back at the end. The loaded data must hold a duration, since an
		// unset one fails in getDuration.
		double d = getDuration();
		
		if( pm != null && !pm.isIndeterminate() )
		{
			// Progress is the tag's offset from the root, reported only while it is below the
			// monitor's maximum.
			int k = tag.getOffsetFromRoot( tag );
			if( k < pm.getMaximum() )
				pm.setProgress( k );
		}
		
		URL url = (URL) getValue( FILE_KEY );
		if( url == null )
			throw new RuntimeException( "the audio entry \"" + getName() + "\" may be corrupt" );
		
		
		// The URL is cleared before setFile so that setFile's getFile() does not cast a URL to
		// File and finds no current file, which makes it store the file and recompute the
		// durations.
		setValue(FILE_KEY, null);
		
		if( url != null )
		{
			// MiscFile.getFile turns the URL into a local File; a path that does not exist is
			// logged to standard error and rejected.
			File file = MiscFile.getFile( url );
			if( !file.exists() )
			{
				System.err.println( "URL=\"" + url + "\"" );
				System.err.println( "file=\"" + file.getPath() + "\"" );
				throw new IllegalArgumentException( "Missing file: \"" + getName() + "\"" );
			}
			else
				setFile( file );
		}
		
		// The original file is optional; without it the current file doubles as the original.
		url = (URL) getValue( ORIGINAL_FILE_KEY );
		setValue(ORIGINAL_FILE_KEY, null);
		
		if( url != null )
		{
			File file = MiscFile.getFile( url );
			if( !file.exists() )
			{
				System.err.println( "URL=\"" + url + "\"" );
				System.err.println( "file=\"" + file.getPath() + "\"" );
				throw new IllegalArgumentException( "Missing file: \"" + getName() + "\"" );
			}
			else
				setOriginalFile( file );
		}
		else
			setOriginalFile( getFile() );
		
		// Restores the duration read from the data, replacing the natural duration that setFile
		// put there.
		setDuration(d);
	}
	
	public AudioEntry( final StaxDocumentReader docReader, final Hashtable resources, final FeedbackMonitor pm )
	{
		// Follows the same steps as the XMLTag constructor, with the reader's current position as
		// progress.
		loadKeys( docReader, resources );
		double d = getDuration();
		
		if( pm != null && !pm.isIndeterminate() )
		{
			int k = docReader.currentPosition();
			if( k < pm.getMaximum() )
				pm.setProgress( k );
		}
		
		// Unlike the XMLTag form, a missing file URL is not rejected here: the file stays unset
		// and the original file falls back to that null value.
		URL url = (URL) getValue( FILE_KEY );
		setValue(FILE_KEY, null);
		
		if( url != null )
		{
			File file = MiscFile.getFile( url );
			if( !file.exists() )
			{
				System.err.println( "URL=\"" + url + "\"" );
				System.err.println( "file=\"" + file.getPath() + "\"" );
				throw new IllegalArgumentException( "Missing file: \"" + getName() + "\"" );
			}
			else
				setFile( file );
		}
		
		url = (URL) getValue( ORIGINAL_FILE_KEY );
		setValue(ORIGINAL_FILE_KEY, null);
		
		if( url != null )
		{
			File file = MiscFile.getFile( url );
			if( !file.exists() )
			{
				System.err.println( "URL=\"" + url + "\"" );
				System.err.println( "file=\"" + file.getPath() + "\"" );
				throw new IllegalArgumentException( "Missing file: \"" + getName() + "\"" );
			}
			else
				setOriginalFile( file );
		}
		else
			setOriginalFile( getFile() );
		
		setDuration(d);
	}

	/**
	 * Used for Java Serialization
	 * @param out
	 * @throws IOException
	 */
	private void writeObject( ObjectOutputStream out ) throws IOException
	{
		// Both directions use the node's own data routines instead of the default field-by-field
		// form.
		writeObjectData( out );
	}
	
	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
	{
		readObjectData( in );
		
	}
	
	@Override
	public int hashCode()
	{
		// Entries hash by their unique ID rather than by their property values.
		return (int) getUniqueID();
	}
	
	public AudioEntry( File file ) throws UnsupportedEncodingException
	{
		// Start time 0, and a name derived by MiscIO from the file.
		this(0, file, MiscIO.getHumanReadableFileName( file ));
	}
	
	public AudioEntry( final double start, final File file, final String name ) throws UnsupportedEncodingException
	{
		//use default duration
		this( start, file, name, -1 );
	}
	
	public AudioEntry( final double start, File file, String name, double d ) throws UnsupportedEncodingException
	{
		System.currentTimeMillis();
		
		setStartTime( start );
		// This cached value is cleared by setFile below, which recomputes the natural duration
		// from the file.
		setNaturalDuration(d);

		final String suffix = "." + MiscIO.getSuffix(file);
		// For a file song.wav with no name given, the suffix is .wav and the name becomes song;
		// the cut is at the last occurrence of the suffix.
		if( name == null )
		{
			name = file.getName();
			if( name.indexOf(suffix) != -1 )
				name = name.substring(0,name.lastIndexOf(suffix));
		}
			
		setName( name );
		
		// Files not already temporary are copied to a new temp file and the entry then refers to
		// the copy; if copying returns false or throws, the entry keeps the caller's file.
		if( !FileManager.isTempFile( file ) )
		{
			//only if we are not copying over existing temp file
			try
			{
				File f = FileManager.createTempFile( -1, null, name, suffix, true );
				boolean copied = MiscIO.copyFile(file, f);
				if( copied )
					file = f;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Current and original file start out as the same path.
		setFile( file );	
		setOriginalFile( file );
		
		// A negative natural duration marks a file that could not be read as audio.
		d = getNaturalDuration();
		if( d < 0 )
			throw new UnsupportedEncodingException( "The file \"" + file.getName() + "\" could not be read as an audio file." );
		
		setDuration(d);
	}
	
	@Override
	public DocumentNode cloneNode()
	{
		// Cloning goes through the copy constructor, so the clone gets this entry's property
		// values.
		return new AudioEntry(this);
	}
	
	/**
	 * @return the loop
	 */
	public boolean isLooping()
	{
		// An unset flag means looping. The value is compared through toString, so a stored Boolean
		// or the string true both count, and any other text counts as false.
		final Object obj = getValue(LOOPING_KEY);
		if( obj == null )
			return true;
		else
			return obj.toString().equals( "true" );
	}

	/**
	 * @param loop the loop to set
	 */
	public void setLooping( final boolean loop )
	{
		setValue(LOOPING_KEY, new Boolean( loop ));
	}

	/**
	 * @return the startTime
	 */
	public double getStartTime()
	{
		// An unset start time is 0; a stored value of exactly 0.0001 also reads as 0, and any
		// other value is returned unchanged.
		final Object n = getValue( START_TIME_KEY );
		if( n == null )
			return 0;
		
		double r = ((Number) n).doubleValue();
		if( r == 0.0001 )
			return 0;
		return r;
	}

	/**
	 * @param d the startTime to set
	 */
	public void setStartTime( final double d )
	{
		setValue(START_TIME_KEY, new Double( d ));
	}

	public void restore() throws Exception
	{					
		// Going through setFile resets the duration to the original file's natural duration when
		// the paths differ, and leaves it alone when they are the same.
		setFile( getOriginalFile() );
	}
	
	public File getOriginalFile()
	{
		return (File) getValue( ORIGINAL_FILE_KEY );
	}
	
	private void setOriginalFile( File file )
	{
		setValue(ORIGINAL_FILE_KEY, file );
	}
	
	public void setFile( final File file )
	{
		final File currentFile = getFile();
		// File.equals compares paths, so setting the same path again keeps the cached natural
		// duration and the current duration.
		if( (currentFile == null) || !currentFile.equals(file) )
		{
			setValue(FILE_KEY, file );
			// Clearing the cache makes getNaturalDuration measure the new file, and the clip
			// duration is reset to that length, dropping any duration set before.
			setValue(NATURAL_DURATION_KEY, null );
			setDuration(getNaturalDuration());
		}
	}
	
	public double getNaturalDuration()
	{
		// A cached value is returned directly; otherwise AudioUtilities measures the file and the
		// result is stored for later calls.
		final Number n = ((Number) getValue(NATURAL_DURATION_KEY));
		
		if( n != null )
			return n.doubleValue();
		
		final double d = AudioUtilities.getNaturalDuration(this);
		setValue(NATURAL_DURATION_KEY, new Double(d) );
		return d;
	}
	
	public Shape getWaveform()
	{
		return AudioUtilities.getWaveform(this);
	}
	
	private void setNaturalDuration( final double d )
	{
		setValue(NATURAL_DURATION_KEY, new Double(d) );
	}
	
	public File getFile()
	{
		return (File) getValue( FILE_KEY );
	}
	
	public boolean deleteClipSurroundings(double startTime, double duration)
	{
		// The first call deletes from 0 for startTime seconds; the second starts at duration and
		// runs for the natural duration read after the first call.
		boolean success = deleteClip(0, startTime);
		
		// The call sits before && success so it runs even when the first deletion failed; the
		// result is true only if both succeed.
		success = deleteClip(duration, getNaturalDuration() ) && success;
		
		return success;
	}
	
	public void stopPlaying()
	{
		AudioUtilities.stop(this);
	}
	
	public boolean deleteClip(double startTime, double duration)
	{
		return AudioUtilities.deleteClip(this, startTime, duration);
	}
	
	public float getRate()
	{
		// A non-looping entry with natural duration 10 and duration 5 plays at rate 2.0; a looping
		// entry always plays at rate 1.
		if( isLooping() )
			return 1;
		else
			return (float) (getNaturalDuration() / getDuration());
	}
	
	public void playClip(double startTime, double intervalStart, double intervalStop, float playbackRate, boolean doLooping, ChangeListener listener )
	{
		System.out.println( "Playing clip: " + startTime + "," + intervalStart + "," + intervalStop + "," + playbackRate + "," + listener );
		AudioUtilities.playClip(this, startTime, intervalStart, intervalStop, playbackRate, doLooping, listener );
	}
	
	public boolean copyClip(double startTime, double duration)
	{
		return AudioUtilities.copyClip(this, startTime, duration);
	}
	
	public boolean pasteClip(double insertionPoint)
	{
		return AudioUtilities.pasteClip(this, insertionPoint);
	}
	
	public boolean cutClip(double startTime, double duration)
	{
			// The delete runs only when the copy succeeded, because && short-circuits.
			return AudioUtilities.copyClip(this, startTime, duration) && deleteClip(startTime, duration);
	}

	public void play(boolean blocking, long startTime)
	{
		// Playback length is the entry's current duration, not its natural one.
		AudioUtilities.play(this, blocking, startTime, getDuration() );
	}

	/**
	 * causes this audio clip to stop looping and playing.  
	 */
	public void stop()
	{
		AudioUtilities.stop(this);
	}
	
	public void setDuration( double d )
	{
		setValue(DURATION_KEY, new Double( d ));
	}
	
	public double getDuration()
	{
		// An unset duration raises NullPointerException here, so every constructor sets one.
		final Object n = getValue( DURATION_KEY );
		return ((Number) n).doubleValue();
	}
	
	public float getVolume()
	{
		// An unset volume counts as full volume, 1.
		final Number n = (Number) getValue( VOLUME_KEY );
		if( n == null )
			return 1;
		return n.floatValue();
	}
	
	public float getOriginalVolume()
	{
		// Until a volume has been set, the original volume is the current one.
		final Number n = (Number) getValue( ORIGINAL_VOLUME_KEY );
		if( n == null )
			return getVolume();
		return n.floatValue();
	}
	
	public void setVolume( final float f )
	{
		// Both ends are allowed: 0 and 1 pass.
		if( f < 0 || f > 1 )
			throw new IllegalArgumentException( "The volume must be between zero and one.  Illegal value: " + f );
		
		// The first volume found is kept as the original. While VOLUME_KEY is unset
		// this stores the default volume of 1.
		if( getValue( ORIGINAL_VOLUME_KEY ) == null )
		{
			setValue(ORIGINAL_VOLUME_KEY, new Float( getVolume() ) );
		}

		setValue( VOLUME_KEY, new Float(f) );
	}
	
	public static boolean supportsXMLType( String s )
	{
		// The match ignores case, so AUDIO and Audio are accepted.
		s = s.toLowerCase();
		if( s.equals( "audio" ) )
			return true;
		return false;
	}
	
	public static AudioEntry createAudioEntry( Node o, Hashtable resources )
	{
		// Unlike the XMLTag form below, this type name is matched with case, so only audio in
		// lower case is accepted.
		final String type = DomUtils.getDocumentType( o );
		if( type == null )
			throw new IllegalArgumentException( "The XML object provided didn't declare what object type it is." );

		if( type.equals( "audio" ) )
		{
			try
			{
				// The node's text is decoded as audio; runtime exceptions pass through unchanged
				// and checked ones are wrapped in RuntimeException.
				return (AudioEntry) XMLUtils.decodeNode( "audio", o.getTextContent(), null, resources );
			}
			catch( RuntimeException e )
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new RuntimeException( e );
			}
		}
		else
		{
			throw new IllegalArgumentException("The XML object provided an unsupported type: \"" + type + "\".  I don't know how to interpret this object.");
		}
	}
	
	public static AudioEntry createAudioEntry( XMLTag tag, Hashtable resources ) throws NumberFormatException, ParserConfigurationException, SAXException, IOException
	{
		// The type comes from a child tag named type and is lowercased before matching; the entry
		// is built without a progress monitor.
		XMLTag type = tag.getTag( "type" );
		if( type == null )
			throw new IllegalArgumentException( "The XML object provided didn't declare what object type it is." );
		String t = type.getValue().toLowerCase();
		
		if( t.equals( "audio" ) )
		{
			return new AudioEntry( tag, resources, null );
		}
		else
			throw new IllegalArgumentException("The XML object provided an unsupported type: \"" + t + "\".  I don't know how to interpret this object.");
	}
	
	@Override
	public String getXMLObjectType()
	{
		return "audio";
	}
	
	@Override
	public boolean getAllowsChildren()
	{
		// Audio entries are leaf nodes and never hold children.
		return false;
	}
	
	@Override
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException
	{
		//we want to prevent the original file from being written by the
		//super.outputXML(), DocumentNode.outputXML(), so we nullify
		//and restore now:
		File origFile = getOriginalFile();
		File file = getFile();

		// If only one of file and original is set, it is used for both in the writes below.
		if( origFile == null )
			origFile = file;
		if( file == null )
			file = origFile;
		
		setValue( FILE_KEY, null );
		setValue( ORIGINAL_FILE_KEY, null );
		System.out.println("nullified \"file\"");

		super.outputXML(writer, rm);
		
		// Both files are attached only when they differ in path; otherwise only the
		// current file is written, and on load the original defaults to it.
		if( !origFile.equals( file ) )
		{
			//add a copy as an attached resource
			String name = rm.addUniqueResource( file.getName(), new FileResourceWriter( file ) );
			String oname = rm.addUniqueResource( origFile.getName(), new FileResourceWriter( origFile ) );
			writer.writeStartElement("property");
			writer.writeAttribute("key", FILE_KEY);
			writer.writeAttribute("type", "resource" );
			writer.writeCharacters(name);
			writer.writeEndElement();
			writer.writeStartElement("property");
			writer.writeAttribute("key", ORIGINAL_FILE_KEY);
			writer.writeAttribute("type", "resource" );
			writer.writeCharacters(oname);
			writer.writeEndElement();
		}
		else
		{
			//add a copy as an attached resource
			String name = rm.addUniqueResource( file.getName(), new FileResourceWriter( file ) );
			writer.writeStartElement("property");
			writer.writeAttribute("key", FILE_KEY);
			writer.writeAttribute("type", "resource" );
			writer.writeCharacters(name);
			writer.writeEndElement();
		}			
		
		// Restoring the saved values leaves the entry as before, except that a missing file or
		// original is now filled from the other.
		setValue( FILE_KEY, file );
		setValue( ORIGINAL_FILE_KEY, origFile );
	}
	
	@Override
	public void outputXML( PrintStream out, final String offset, final ResourceManager rm )
	{
		//we want to prevent the original file from being written by the
		//super.outputXML(), DocumentNode.outputXML(), so we nullify
		//and restore now:
		File origFile = getOriginalFile();
		File file = getFile();

		if( origFile == null )
			origFile = file;
		if( file == null )
			file = origFile;
		
		setValue( FILE_KEY, null );
		setValue( ORIGINAL_FILE_KEY, null );
		System.out.println("nullified \"file\"");

		super.outputXML(out, offset, rm);
		
		// The same rule as the stream writer applies: two resources only when the files differ in
		// path.
		if( !origFile.equals( file ) )
		{
			//add a copy as an attached resource
			String name = rm.addUniqueResource( file.getName(), new FileResourceWriter( file ) );
			// This form writes each file as a key element followed by a resource element, both at
			// the given indent.
			out.println( offset + "<key>" + FILE_KEY + "</key>\n" +
					offset + "<resource>" + name + "</resource>" );
			name = rm.addUniqueResource( origFile.getName(), new FileResourceWriter( origFile ) );
			out.println( offset + "<key>" + ORIGINAL_FILE_KEY + "</key>\n" +
					offset + "<resource>" + name + "</resource>" );
		}
		else
		{
			//add a copy as an attached resource
			String name = rm.addUniqueResource( file.getName(), new FileResourceWriter( file ) );
			out.println( offset + "<key>" + FILE_KEY + "</key>\n" +
					offset + "<resource>" + name + "</resource>" );
		}			
		
		setValue( FILE_KEY, file );
		setValue( ORIGINAL_FILE_KEY, origFile );
	}
	
}
