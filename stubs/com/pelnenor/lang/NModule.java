// Stand-in for the SDK's NModule: what a module says of itself, and the module for the host to call.
package com.pelnenor.lang;

public final class NModule {

	private final String name;
	private final String version;
	private final String copyrightYears;
	private final String pluginName;
	private final String componentCategory;
	private final Object module;

	public NModule(String name, String version, String copyrightYears, String pluginName, String componentCategory, Object module) {
		this.name = name;
		this.version = version;
		this.copyrightYears = copyrightYears;
		this.pluginName = pluginName;
		this.componentCategory = componentCategory;
		this.module = module;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getCopyrightYears() {
		return copyrightYears;
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getComponentCategory() {
		return componentCategory;
	}

	public <T> T getInterface(Class<T> type) {
		return type.cast(module);
	}
}
