// Stand-in for the SDK's NBuffer: a buffer over a caller's array, which it does not copy.
package com.pelnenor.io;

import java.util.Arrays;

public final class NBuffer {

	private final byte[] array;

	private NBuffer(byte[] array) {
		this.array = array;
	}

	public static NBuffer fromArray(byte[] array) {
		return new NBuffer(array);
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(array, array.length);
	}
}
