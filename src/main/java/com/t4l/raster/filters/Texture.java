/*
 * Embosses an image with relief taken from a texture picture. The texture becomes an elevation
 * map, one white directional light shines on it, and the lit result is drawn over the source
 * pixels. amount sets the relief height, angle the light direction, and texture which picture is
 * used. When the texture is missing or fails to load, a bundled resource is used instead.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.DirectionalLight;
import com.sun.glf.goodies.ElevationMap;
import com.sun.glf.goodies.LightOp;
import com.sun.glf.goodies.LitSurface;
import com.sun.glf.goodies.LitSurfaceType;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.TextureEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

public class Texture extends SourceFilter {
	static public float DEFAULT_AMOUNT = 0.50f;
	static public float DEFAULT_ANGLE = 0.00f;
	/**
	 * Resolved relative to this class's package on the classpath.
	 */
	static public URL DEFAULT_TEXTURE =
		Texture.class.getResource("resources/textures/bricks2.gif");

	float amount;
	float angle;
	URL texture;
	transient TextureEditor editor;

	public String getName() {
		return "fxTexture";
	}
	
	public ImageFilterEditor getEditor(){
		if(editor==null) editor = new TextureEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor editor){
		if (editor instanceof TextureEditor) {
			this.editor = (TextureEditor) editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new TextureEditor(this);
		}
	}
	
	
	public Texture() {
		this(DEFAULT_AMOUNT, DEFAULT_ANGLE, DEFAULT_TEXTURE);
	}

	public Texture(float amount, float angle, URL texture) {
		this.amount = amount;
		this.angle = angle;
		this.texture = texture;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public URL getTexture() {
		return texture;
	}

	public void setTexture(URL texture) {
		this.texture = texture;
	}

	public boolean previewFilter(
		BufferedImage bi,
		BufferedImage preview,
		Rectangle2D rect,
		double maginification) {
		// amount is scaled by the magnification only while the lock is held and is then restored,
		// so the relief suits the preview's scale; only preview is filtered.
		synchronized (syncLock) {
			float oamount = amount;
			amount = (float) (amount * maginification);
			filter(preview);
			amount = oamount;
		}
		return true;
	}

	public void filterSource(BufferedImage bi) {
		
		// Relief height runs from 1 to 10: amount 0.5 gives (int)4.5+1 = 5.
		int height = (int) (amount * 9f)+1;
		double lightangle = angle - (Math.PI*1.5f);

		// A null texture is replaced in the field itself, so the default stays set afterwards.
		if (texture == null) texture = DEFAULT_TEXTURE;
		BufferedImage textureImage = ImageUtilities.createBufferedImage(texture);
		if (textureImage == null) textureImage = ImageUtilities.createBufferedImage(DEFAULT_TEXTURE);

		
		int lightIntensity = 2;
		double[] lightVector = { Math.cos(lightangle), Math.sin(lightangle), 1.0 };
		DirectionalLight dl = new DirectionalLight(lightVector, lightIntensity, Color.white);

		ElevationMap map = new ElevationMap(textureImage, true, height);

		LitSurfaceType surface = LitSurfaceType.NORMAL;
		LitSurface litSurface = new LitSurface(0., surface, map);
		litSurface.addLight(dl);
		LightOp lightOp = new LightOp(litSurface);
		BufferedImage destImage = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// The light is computed into a checked-out image and then drawn back onto bi so the
		// caller's image holds the result; both helper images are checked in after use.
		destImage = lightOp.filter(bi, destImage);
		Graphics2D g = bi.createGraphics();
		g.drawImage(destImage, 0, 0, null);
		g.dispose();
		ImageUtilities.checkinImage(textureImage);
		ImageUtilities.checkinImage(destImage);
	}

	public Object clone() {
		return new Texture(amount, angle,texture);
	}

	public String toString() {
		return "Texture: amount="
			+ amount
			+ ", angle="
			+ angle
			+ ", texture="
			+ texture;
	}

}
