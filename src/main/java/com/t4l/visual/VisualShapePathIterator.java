/*
 * Turns a VisualShape's point lists into a fixed array of path segments in the constructor, then
 * plays them back through the PathIterator calls. Each path opens with a MOVETO. Each later point
 * becomes a LINETO when the handles on both sides are near zero, and a CUBICTO built from those
 * handles otherwise. A closed path gets one more such segment back to its first point, followed by
 * a CLOSE. The constructor uses ctr as a write cursor and resets it to zero at the end, so isDone,
 * next and currentSegment start from the first segment.
 */
package com.t4l.visual;

import com.t4l.awt.Joint;

import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * VisualShapePathIterator is a small class that lets apps create a PathIterator from a VisualShape.
 */
class VisualShapePathIterator implements PathIterator, Serializable 
{
	int[] types ;
	/**
	 * One row of six coordinates per slot, in PathIterator order, parallel to types. MOVETO and
	 * LINETO fill only the first two, CLOSE fills none, and unused entries stay zero; only the
	 * first total rows are read.
	 */
	double[][] segments ;
	int total; // number of segments
	int ctr = 0; // current segment

	public String toString()
	{
		String result = "" ;
		for ( int i = 0; i < total ; i++ )
		{
			if ( types[i] == SEG_MOVETO )
				result += "MOVETO " + segments[i][0] + ", " + segments[i][1] ;
			else if ( types[i] == SEG_LINETO )
				result += "LINETO " + segments[i][0] + ", " + segments[i][1] ;
			else if ( types[i] == SEG_CUBICTO )
				result += "CUBIC " + segments[i][0] + ", "
						+ segments[i][1] + ", "
						+ segments[i][2] + ", "
						+ segments[i][3] + ", "
						+ segments[i][4] + ", "
						+ segments[i][5] ;
			else if ( types[i] == SEG_CLOSE )
				result += "CLOSE" ;

			result += "\n" ;
		}
		return result ;
	}

	/**
	 * Create a new VisualShapePathIterator.
	 * @param shape the Shape to get the path for.
	 */
	public VisualShapePathIterator( VisualShape shape )
	{
		int pathCount = shape.getPathCount() ;
		int segCount = 0 ;

		// The point count over all paths decides whether one of the two degenerate cases below
		// applies.
		for ( int i = 0; i < pathCount ; i++ )
		{
			int x = shape.getPointCount( i ) ;
			segCount += x ;
		}


		// With no points the iterator still yields a MOVETO to the origin and a CLOSE, so callers
		// never see an empty path.
		if ( segCount == 0 )
		{
			total = 2 ;
			types = new int[] { SEG_MOVETO, SEG_CLOSE } ;
			segments = new double[][] { new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 },
										new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 } } ;
			return ;
		}

		// A single point becomes a move and a line to the same spot, a zero-length segment instead
		// of a lone MOVETO.
		if ( segCount == 1 )
		{
		    total = 3 ;
		    types = new int[] { SEG_MOVETO, SEG_LINETO, SEG_CLOSE } ;
			Point2D p = shape.getPoint( 0, 0, null ) ;
			segments =
				new double[][] { new double[] { p.getX(), p.getY(), 0.0, 0.0, 0.0, 0.0 },
								 new double[] { p.getX(), p.getY(), 0.0, 0.0, 0.0, 0.0 },
								 new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0} } ;
			return ;
		}

		// Each path adds at most one closing segment and one CLOSE, so three extra slots per path
		// are enough; total later records how many were filled.
		segCount += pathCount * 3 ; // make room for close() calls

		types = new int[ segCount ] ;
		segments = new double[segCount][] ;
		for ( int i = 0; i < segments.length ; i++ )
			segments[i] = new double[6] ;

		ctr = 0 ;
		for ( int i = 0 ; i < shape.xpoints.length ; i++ )
		{
			for ( int j = 0 ; j < shape.xpoints[i].length ; j++ )
			{
				if ( j == 0 )
				{
					types[ctr] = SEG_MOVETO ;
					segments[ctr][0] = shape.xpoints[i][0] ;
					segments[ctr][1] = shape.ypoints[i][0] ;
					ctr++ ;
				}
				else
				{
					Joint joint1 = shape.joints[i][j-1] ;
					Joint joint2 = shape.joints[i][j] ;
					// Handles under 0.0001 in x and y at both ends count as absent, which yields a
					// straight line.
					if ( ( Math.abs( joint1.dx2 ) < 0.0001 ) && ( Math.abs( joint1.dy2 ) < 0.0001 ) &&
							( Math.abs( joint2.dx1 ) < 0.0001 ) && ( Math.abs( joint2.dy1 ) < 0.0001 ) )
					{
						types[ctr] = SEG_LINETO ;
						segments[ctr][0] = shape.xpoints[i][j] ;
						segments[ctr][1] = shape.ypoints[i][j] ;
						ctr++ ;
					}
					else
					{
						types[ctr] = SEG_CUBICTO ;
						float x1 = shape.xpoints[i][j-1] ;
						float x2 = shape.xpoints[i][j] ;
						float y1 = shape.ypoints[i][j-1] ;
						float y2 = shape.ypoints[i][j] ;
						// Handles divided by three become Bezier control points: with x1 = 0, dx2
						// = 3, x2 = 10 and dx1 = 6, the controls fall at x 1.0 and 8.0.
						segments[ctr][0] = (x1 + joint1.dx2 / 3f) ;
						segments[ctr][1] = (y1 + joint1.dy2 / 3f) ;
						segments[ctr][2] = (x2 - joint2.dx1 / 3f) ;
						segments[ctr][3] = (y2 - joint2.dy1 / 3f) ;
						segments[ctr][4] = x2 ;
						segments[ctr][5] = y2 ;
						ctr++ ;
					}
				}
			}
			// The closing segment runs from the last point back to the first, using the last
			// point's outgoing handle and the first point's incoming one.
			if ( shape.isPathClosed( i ) )
			{
				Joint joint1 = shape.joints[i][shape.joints[i].length - 1] ;
				Joint joint2 = shape.joints[i][0] ;
				if ( ( Math.abs( joint1.dx2 ) < 0.0001 ) && ( Math.abs( joint1.dy2 ) < 0.0001 ) &&
						( Math.abs( joint2.dx1 ) < 0.0001 ) && ( Math.abs( joint2.dy1 ) < 0.0001 ) )
				{
					types[ctr] = SEG_LINETO ;
					segments[ctr][0] = shape.xpoints[i][0] ;
					segments[ctr][1] = shape.ypoints[i][0] ;
					ctr++ ;
				}
				else
				{
					types[ctr] = SEG_CUBICTO ;
					float x1 = shape.xpoints[i][shape.xpoints[i].length - 1] ;
					float x2 = shape.xpoints[i][0] ;
					float y1 = shape.ypoints[i][shape.xpoints[i].length - 1] ;
					float y2 = shape.ypoints[i][0] ;
					segments[ctr][0] = ( x1 + joint1.dx2 / 3f ) ;
					segments[ctr][1] = ( y1 + joint1.dy2 / 3f ) ;
					segments[ctr][2] = ( x2 - joint2.dx1 / 3f ) ;
					segments[ctr][3] = ( y2 - joint2.dy1 / 3f ) ;
					segments[ctr][4] = x2 ;
					segments[ctr][5] = y2 ;
					ctr++ ;
				}
				types[ctr] = SEG_CLOSE ;
				ctr++ ;
			}
		}
		total = ctr ;
		ctr = 0 ;
	}

	/* (non-Javadoc)
	 * @see java.awt.geom.PathIterator#isDone()
	 */
	public boolean isDone()
	{
		if ( ctr >= total )
			return true ;
		else
			return false ;
	}

	/* (non-Javadoc)
	 * @see java.awt.geom.PathIterator#next()
	 */
	public void next()
	{
		ctr++ ;
	}

	/* (non-Javadoc)
	 * @see java.awt.geom.PathIterator#currentSegment(float[])
	 */
	public int currentSegment( float[] floats )
	{
		// Fills every slot of the caller's array from the stored row, narrowing each value to
		// float.
		for ( int i = 0; i < floats.length ; i++ )
			floats[i] = (float) segments[ctr][i] ;
		return types[ctr] ;
	}

	/* (non-Javadoc)
	 * @see java.awt.geom.PathIterator#currentSegment(double[])
	 */
	public int currentSegment( double[] doubles )
	{
		System.arraycopy( segments[ctr], 0, doubles, 0, doubles.length ) ;
		return types[ctr] ;
	}

	/* (non-Javadoc)
	 * @see java.awt.geom.PathIterator#getWindingRule()
	 */
	public int getWindingRule()
	{
		// Even-odd filling turns areas covered by an even number of subpaths, such as an inner
		// closed path, into holes.
		return PathIterator.WIND_EVEN_ODD ;
	}
}
