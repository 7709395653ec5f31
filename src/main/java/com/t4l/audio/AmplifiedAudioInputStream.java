/*
 * Wraps another AudioInputStream and scales the PCM samples of 8- and 16-bit audio by a gain as
 * bytes pass through the array read methods, clipping each result to the sample range. The
 * superclass is built over a small placeholder stream, while reading, skipping, mark, reset,
 * available, close, format and frame length all go to the wrapped stream. The gain is either given
 * or derived by getRecommendedMultiplier, which reads the whole wrapped stream between two resets
 * and divides the format's ceiling by the largest absolute sample. The static amplify and
 * getRecommendedMultiplier also work on any byte array without a stream.
 */
package com.t4l.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class AmplifiedAudioInputStream extends AudioInputStream
{
	/**
	 * Source of every byte this stream returns; reads, skips, mark, reset and closing all go to
	 * it.
	 */
	AudioInputStream delegate;
	boolean is16bit = false;
	boolean is8bit = false;
	float multiplier;

	public AmplifiedAudioInputStream(AudioInputStream in, float multiplier) throws IOException
	{
		// The superclass length counts sample frames, but getFrameLength is overridden to return
		// the delegate's count instead of this value.
		super( new ByteArrayInputStream(new byte[16]), in.getFormat(), in.getFrameLength() * in.getFormat().getFrameSize() );
		init(in);
		setMultiplier(multiplier);
	}
	
	public AmplifiedAudioInputStream(AudioInputStream in) throws IOException
	{
		super( new ByteArrayInputStream(new byte[16]), in.getFormat(), in.getFrameLength() * in.getFormat().getFrameSize() );
		init(in);
		
		// Computing the gain reads the whole delegate and resets it, so the delegate must support
		// reset to where reading should start and must report a known frame length.
		float f = getRecommendedMultiplier();
		setMultiplier(f);
	}
	
	private void init(AudioInputStream in)
	{
		delegate = in;
		is16bit = format.getSampleSizeInBits() == 16;
		is8bit = format.getSampleSizeInBits() == 8;		
	}
	
	public void setMultiplier(float multiplier)
	{
		this.multiplier = multiplier;		
	}
	
	private AmplifiedAudioInputStream(InputStream in, AudioFormat format,
			long length)
	{
		super(in, format, length);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException
	{
		return delegate.available();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException
	{
		delegate.close();		
	}

	/* (non-Javadoc)
	 * @see javax.sound.sampled.AudioInputStream#getFormat()
	 */
	public AudioFormat getFormat()
	{
		return delegate.getFormat();
	}

	/* (non-Javadoc)
	 * @see javax.sound.sampled.AudioInputStream#getFrameLength()
	 */
	public long getFrameLength()
	{
		return delegate.getFrameLength();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	public void mark(int readlimit)
	{
		delegate.mark(readlimit);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#markSupported()
	 */
	public boolean markSupported()
	{
		return delegate.markSupported();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException
	{
		// Single-byte reads are returned without scaling.
		return delegate.read();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		// At end of stream size is -1; amplify then runs no iterations, since -1 / 2 is 0 sample
		// pairs and the 8-bit loop bound lies below off.
		int size = delegate.read(b, off, len);

		amplify(b, off, size, multiplier, format);
		return size;
	}

	public static void amplify(byte[] data, final float multiplier, AudioFormat format)
	{
		amplify(data, 0, data.length, multiplier, format);
	}

	public static void amplify(byte[] data, int off, int len, final float multiplier, AudioFormat format)
	{
		// Only 8- and 16-bit samples are scaled; any other size leaves the bytes unchanged.
		final int bitsPerPixel = format.getSampleSizeInBits();
		
		if(bitsPerPixel == 16)
		{
			final int max = 32767;
			// An odd trailing byte belongs to no pair and is left as is.
			final int nlengthInSamples = len / 2;
			final boolean bigEndian = format.isBigEndian();
			if(bigEndian)
				{
					int MSB;
					int LSB;
					for (int i = 0; i < nlengthInSamples; i++)  
					{
						/* First byte is MSB (high order) */
						MSB = (int) data[off + 2 * i];
						/* Second byte is LSB (low order) */
						LSB = (int) data[off + 2 * i + 1];
						// The high byte keeps its sign and the low byte is masked to 0-255; for
						// example 0xFE,0x00 gives -512.
						int sample = MSB << 8 | (0xff & LSB);
						
						// int *= float multiplies in float and narrows back to int, truncating
						// toward zero: 1000 * 1.5f gives 1500 and -3 * 0.5f gives -1.
						sample *= multiplier;
						
						// clip to the maximum
						if(sample > max)
						{
							sample = max;
						}
						
						// Clipping keeps results in -32768..32767; 16384 * 3 = 49152 becomes
						// 32767, written back as 0x7F,0xFF.
						if(sample < -max - 1)
							sample = -max - 1;
						data[off + 2*i] = (byte) ((sample >> 8) & (0xff));
						data[off + 2*i+1] = (byte) (sample & (0xff));
					}
				}
				else
				{
					int MSB;
					int LSB;

					for (int i = 0; i < nlengthInSamples; i++)  
					{
						/* First byte is LSB (low order) */
						LSB = (int) data[off + 2 * i];
						/* Second byte is MSB (high order) */
						MSB = (int) data[off + 2 * i + 1]; 
						
						int sample = MSB << 8 | (0xff & LSB);
						
						sample *= multiplier;
						
						// clip to the maximum
						if(sample > max)
						{
							sample = max;
						}
						if(sample < -max - 1)
							sample = -max - 1;
						data[off + 2*i] = (byte) (sample & (0xff));
						data[off + 2*i+1] = (byte) ((sample >> 8) & (0xff));
					}
				}
		}
		else if(bitsPerPixel == 8)
		{
			int sample;
			final int max = 127;
			// Encoding names starting with PCM_SIGN take the signed path; any other encoding is
			// treated as unsigned with a bias of 128.
			if(format.getEncoding().toString().startsWith("PCM_SIGN"))
			{
				for (int i = off; i < off + len; i++)
				{	
					sample = (int) data[i];
					
					sample *= multiplier;
					
					// clip to the maximum
					if(sample > max)
					{
						sample = max;
					}
					if(sample < -max - 1)
						sample = -max - 1;
					
					data[i] = (byte) sample;
				}
			}
			else
			{
				for (int i = off; i < off + len; i++)
				{	
					//unsign
					sample = (0xff & data[i]) - 128; 
					
					// Worked unsigned case: 0xC0 is 192, centred to 64, times 2 is 128, clipped to
					// 127, stored as 255.
					sample *= multiplier;
					
					// clip to the maximum
					if(sample > max)
					{
						sample = max;
					}
					if(sample < -max - 1)
						sample = -max - 1;
					
					data[i] = (byte) (sample + 128);
				}
			}
		}
	}

	
	public float getRecommendedMultiplier() throws IOException
	{
		delegate.reset();
		int size = (int) ( delegate.getFrameLength() * delegate.getFormat().getFrameSize() );
		byte[] data = new byte[ size ];
		
		int total = 0;
		// One read may return fewer bytes, so reading repeats until the buffer is full or the
		// stream ends; unfilled bytes stay zero and cannot raise the peak.
		while(total < size)
		{
			int k = delegate.read(data, total, size - total);
			if(k < 0)
				break;
			total += k;
		}
		// Rewinding again leaves the delegate where amplified reading will begin.
		delegate.reset();
		
		return getRecommendedMultiplier(data, format);
	}

	public static float getRecommendedMultiplier(byte[] data, AudioFormat format)
	{
		int initI = 0;
		int lastI = data.length;
		
		int localMax = 0;
		
		if(format.getSampleSizeInBits() == 16)
		{
			// Halving the byte count gives whole sample pairs, so an odd trailing byte is ignored.
			initI /= 2;
			lastI /= 2;
			
			if(format.isBigEndian())
				{
					int MSB;
					int LSB;
					for (int i = initI; i < lastI; i++)  
					{
						MSB = (int) data[ 2 * i ];
						LSB = (int) data[2 * i + 1];
						int sample = MSB << 8 | (0xff & LSB);
						// Negating -32768 gives 32768, so a full negative peak yields 32767 /
						// 32768, just under 1.
						if(sample < 0)
							sample = -(sample);							
						
						if(sample > localMax)
							localMax = sample;
					}
				}
				else
				{
					int MSB;
					int LSB;

					for (int i = initI; i < lastI; i++)  
					{
						LSB = (int) data[2 * i];
						MSB = (int) data[2 * i + 1]; 
						
						int sample = MSB << 8 | (0xff & LSB);
						
						if(sample < 0)
							sample = -(sample);
						
						if(sample > localMax)
							localMax = sample;					
					}
				}
		}
		else if(format.getSampleSizeInBits() == 8)
		{
			int sample;
			if( format.getEncoding().toString().startsWith("PCM_SIGN") )
			{
				for (int i = initI; i < lastI; i++)
				{	
					sample = (int) data[i];
					
					if(sample < 0)
						sample = -sample;
						
					if(sample > localMax)
						localMax = sample;
				}
			}
			else
			{
				for (int i = initI; i < lastI; i++)
				{	
					//unsign
					sample = (0xff & data[i]) - 128; 
					if(sample < 0)
						sample = -sample;
						
					if(sample > localMax)
						localMax = sample;
				}
			}
		}
		
		// Sample sizes other than 8 and 16 leave localMax at 0, so they also return Infinity.
		int max = 127; 
		if( format.getSampleSizeInBits() == 16 )
			max = 32767;
		
		// The result is the ratio of the ceiling to the peak. For example, a 16-bit peak of 16384
		// gives 32767 / 16384, about 2.0. All-silent or empty data gives float division by zero, which
		// is Infinity.
		return max / (float) localMax;
				
	}
	
	public int read(byte[] b) throws IOException
	{
		int k = delegate.read(b);
		amplify(b, 0, k, multiplier, format);
		return k;
	}


	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	public void reset() throws IOException
	{
		delegate.reset();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException
	{
		return delegate.skip(n);
	}
	
}
