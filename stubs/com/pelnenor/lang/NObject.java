// Stand-in for the SDK's NObject: an object behind a handle, which finds it back, with its references
// and properties.
package com.pelnenor.lang;

import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class NObject {

	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
	private static final Map<Pointer, NObject> OBJECTS = new ConcurrentHashMap<Pointer, NObject>();

	private final Pointer handle = new Pointer(NEXT_HANDLE.getAndIncrement());
	private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
	private final AtomicInteger references = new AtomicInteger(1);

	public NObject() {
		OBJECTS.put(handle, this);
	}

	public static <T extends NObject> T fromHandle(Pointer handle, Class<T> type) {
		return type.cast(OBJECTS.get(handle));
	}

	public static void ref(Pointer handle) {
		OBJECTS.get(handle).references.incrementAndGet();
	}

	public final Pointer getHandle() {
		return handle;
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
