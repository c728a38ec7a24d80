// Stands in for the host designer: the designer's own services, registered when the application starts.
package com.stambia.designer.standin;

import org.osgi.framework.FrameworkUtil;

import com.semarchy.xdi.designer.core.services.IBaseModuleProvider;
import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;
import com.semarchy.xdi.designer.core.services.IRegistryService;
import com.semarchy.xdi.designer.core.services.IXPathEvaluationService;
import com.semarchy.xdi.designer.core.services.ModuleClassLoaderProvider;
import com.semarchy.xdi.designer.core.services.XPathEvaluationService;
import com.semarchy.xdi.designer.core.services.registry.RegistryService;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;

/**
 * Fills the plain registry E4InjectorHelper reads, and offers the same services in the OSGi
 * registry, where the project's declarative-services components find them.
 */
final class StandinServices {

	private StandinServices() {
	}

	static void start() {
		register(IXPathEvaluationService.class, new XPathEvaluationService());
		register(IModuleClassLoaderProvider.class, new ModuleClassLoaderProvider());
		register(IRegistryService.class, new RegistryService());
		register(IBaseModuleProvider.class, IBaseModuleProvider.STANDARD);
	}

	private static <T> void register(Class<T> type, T service) {
		E4InjectorHelper.register(type, service);
		FrameworkUtil.getBundle(StandinServices.class).getBundleContext().registerService(type, service, null);
	}
}
