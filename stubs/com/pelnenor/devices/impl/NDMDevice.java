// Stand-in for the SDK's NDMDevice: a device of a module, found back from its handle with fromHandle.
package com.pelnenor.devices.impl;

import com.pelnenor.lang.NObject;

public abstract class NDMDevice extends NObject {
}
