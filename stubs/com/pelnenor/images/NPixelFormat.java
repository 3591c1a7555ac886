// Stand-in for the SDK's NPixelFormat: the one pixel format the module names.
package com.pelnenor.images;

public enum NPixelFormat {
	GRAYSCALE_8U
}
