// Stand-in for the SDK's NImage: an image over a pixel buffer, with its resolution.
package com.pelnenor.images;

import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NObject;

public final class NImage extends NObject {

	private final NPixelFormat pixelFormat;
	private final int width;
	private final int height;
	private final int stride;
	private final NBuffer pixels;
	private float horzResolution;
	private float vertResolution;

	private NImage(NPixelFormat pixelFormat, int width, int height, int stride, NBuffer pixels) {
		this.pixelFormat = pixelFormat;
		this.width = width;
		this.height = height;
		this.stride = stride;
		this.pixels = pixels;
	}

	/**
	 * Wraps pixels without copying them, so what is written to the buffer later shows in the image.
	 */
	public static NImage getWrapper(NPixelFormat pixelFormat, int width, int height, int stride, NBuffer pixels) {
		return new NImage(pixelFormat, width, height, stride, pixels);
	}

	public NPixelFormat getPixelFormat() {
		return pixelFormat;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getStride() {
		return stride;
	}

	public NBuffer getPixels() {
		return pixels;
	}

	public float getHorzResolution() {
		return horzResolution;
	}

	public void setHorzResolution(float value) {
		horzResolution = value;
	}

	public float getVertResolution() {
		return vertResolution;
	}

	public void setVertResolution(float value) {
		vertResolution = value;
	}
}
