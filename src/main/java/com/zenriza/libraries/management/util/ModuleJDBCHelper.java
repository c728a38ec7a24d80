package com.zenriza.libraries.management.util;

import com.semarchy.xdi.designer.core.services.IBaseModuleProvider;
import com.zenriza.engine.core.module.IModuleService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The driver modules offered for JDBC connections: those built on one of the given base modules
 * that the designer has, with their JDBC drivers.
 */
public class ModuleJDBCHelper {

	/** A module with its JDBC drivers; the first driver is the default. */
	public static class ModuleDescription {
		private final String name;
		private final List<IModuleService.IJDBCDriverDescriptor> providers;

		ModuleDescription(IModuleService.IModule module) {
			this.name = module.getName();
			this.providers = module.getDescriptor().getJDBCDrivers();
		}

		public String getName() {
			return name;
		}

		public IModuleService.IJDBCDriverDescriptor getDefaultJDBCProvider() {
			return providers.isEmpty() ? null : providers.get(0);
		}

		public List<IModuleService.IJDBCDriverDescriptor> getJDBCProviders() {
			return providers;
		}
	}

	private final IBaseModuleProvider baseModuleProvider;
	private final IModuleService moduleService;
	private final List<ModuleDescription> modules = new ArrayList<>();

	public ModuleJDBCHelper(IBaseModuleProvider baseModuleProvider, IModuleService moduleService) {
		this.baseModuleProvider = baseModuleProvider;
		this.moduleService = moduleService;
	}

	/** Reloads the modules whose base module is one of the filters. */
	public void refreshModules(Collection<String> baseModuleFilters) {
		modules.clear();
		Set<String> bases = new HashSet<>(baseModuleFilters);
		bases.retainAll(baseModuleProvider.getBaseModules());
		for (IModuleService.IModule m : moduleService.getModules()) {
			if (bases.contains(m.getDescriptor().getBaseModule())) {
				modules.add(new ModuleDescription(m));
			}
		}
	}

	/** The modules of the last refresh. */
	public List<ModuleDescription> getModules() {
		return modules;
	}
}
