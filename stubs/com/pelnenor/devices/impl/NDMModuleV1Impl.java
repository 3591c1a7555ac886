// Stand-in for the SDK's NDMModuleV1Impl: the base of a device manager module, which describes the module
// to the host, plugs and unplugs it and keeps its device list.
package com.pelnenor.devices.impl;

import com.pelnenor.lang.NModule;

import java.util.ArrayList;
import java.util.List;

public abstract class NDMModuleV1Impl implements NDMInterfaceV1 {

	private NModule module;
	private volatile List<NDMDevice> devices = new ArrayList<NDMDevice>();

	public final synchronized NModule getModule() {
		if (module == null) {
			String version = String.format("%d.%d.%d.%d", getComponentVersionMajor(), getComponentVersionMinor(), getModuleVersionBuild(), getModuleVersionRevision());
			module = new NModule(getModuleName(), version, getModuleCopyrightYears(), getPluginName(), getPluginComponentCategory(), this);
		}
		return module;
	}

	public void plug(String directory) {
		plugInternal(directory);
	}

	public void unplug() {
		for (NDMDevice device : devices) {
			free(device);
		}
		devices = new ArrayList<NDMDevice>();
		unplugInternal();
	}

	public List<NDMDevice> getDevices() {
		return devices;
	}

	public void updateDeviceList() {
		List<NDMDevice> current = updateDeviceListInternal();
		for (NDMDevice device : devices) {
			if (!current.contains(device)) {
				free(device);
			}
		}
		devices = current;
	}

	protected abstract List<NDMDevice> updateDeviceListInternal();

	protected abstract void free(NDMDevice value);

	protected abstract void plugInternal(String directory);

	protected abstract void unplugInternal();

	protected abstract String getModuleName();

	protected abstract String getModuleCopyrightYears();

	protected abstract int getComponentVersionMajor();

	protected abstract int getComponentVersionMinor();

	protected abstract int getModuleVersionBuild();

	protected abstract int getModuleVersionRevision();

	protected abstract String getPluginComponentCategory();

	protected abstract String getPluginName();
}
