/*
 * Provides an OSGi service that resolves external values through an ExternalValueResolverManager
 * configured from the runtime's properties/engineParameters.xml. The manager is built lazily on
 * the first getResolver call, which also starts a daemon thread watching the properties directory.
 * When that file is created, deleted or modified, the thread closes its watch service and calls
 * unregisterComponent, which drops the manager so the next resolve builds a fresh one from the
 * changed file. getResolver and unregisterComponent synchronize on the component instance, so a
 * rebuild and a reset never interleave. executeSecured runs caller code and maps what it throws
 * into the exception the caller should see.
 */
package com.zenriza.addons.internal;

import com.zenriza.engine.core.externalvalueresolver.ExternalValueResolverManager;
import com.zenriza.engine.core.externalvalueresolver.IExternalValueResolverPlugin;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.shared.plugin.IPluginFactory;
import com.zenriza.osgihook.utils.JavaProps;
import com.zenriza.ui.custom.out.Activator;
import com.zenriza.ui.custom.out.services.IExternalValueResolver;
import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

@Component(service = { IExternalValueResolver.class })
public class ComponentExternalValueResolver implements IExternalValueResolver {

	// Turns relative plugin paths into absolute ones under the runtime home; with home /opt/rt,
	// lib/x.jar becomes /opt/rt/lib/x.jar, while a null path gives null and an absolute path is
	// returned unchanged.
	private class RelativePathResolver implements IPluginFactory.IRelativePathResolver {

		@Override
		public String resolve(String path) {
			try {
				if (path == null)
					return null;
				Path p = Paths.get(path);
				if (p.toFile().isAbsolute()) {
					return path;
				} else {
					p = Paths.get(getRuntimePath(), path);
					return p.toFile().getAbsolutePath();
				}
			} catch (Exception ex) {
				// If Paths.get rejects the path or the runtime home lookup fails, the trace is
				// printed and the original string is returned as is.
				ex.printStackTrace();
			}
			return path;
		}
	}

	// Wraps failures from createResolver so handleException can recognise them and hand back their
	// cause.
	private class ResolverInitialisationException extends Exception {

		public ResolverInitialisationException(Exception ex) {
			super(ex);
		}

		public ResolverInitialisationException(String message, Throwable t) {
			super(message, t);
		}
	}

	// Watches the configuration file's directory on a background thread; waiting stays true until
	// an event concerns engineParameters.xml.
	private class Watcher {

		Thread th;

		WatchService watchService;

		boolean waiting = true;

		Watcher(Path configurationFilePath) throws IOException {
			watchService = FileSystems.getDefault().newWatchService();
			// A WatchService observes directories, not single files, so the parent directory is
			// registered and events for every file in it reach processEvents.
			configurationFilePath.getParent().register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
		}

		void processEvents() throws InterruptedException {
			WatchKey key;
			// take blocks until the directory key is signalled; the loop ends after the batch in
			// which waiting turned false, and an interrupt ends it by throwing
			// InterruptedException.
			while (waiting && (key = watchService.take()) != null) {
				for (WatchEvent<?> event : key.pollEvents()) {
					Path p = (Path)event.context();
					// Event contexts are relative to the watched directory, so only the file name
					// is compared. Events for other files leave the loop running. An overflow (no
					// context) may have lost the file's events, so it counts as a change.
					if (p == null || p.getName(0).toString().equals("engineParameters.xml")) {
						waiting = false;
					}
				}
				// Resetting returns the key to the ready state; without it no further events would
				// be delivered for the directory.
				key.reset();
			}
		}

		private void watchConfigurationFile() {
			th = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						processEvents();
					} catch (InterruptedException e) {
					} finally {
						try {
							watchService.close();
						} catch (IOException e) {
						}
						// waiting is still true when the loop ended by an interrupt, as from
						// deactivate or unregisterComponent, so only a real configuration change
						// clears the resolver here.
						if (waiting == false) {
							unregisterComponent();
						}
					}
				}
			}, "Configuration Watcher");
			// As a daemon thread it does not keep the JVM alive if the component is never
			// deactivated.
			th.setDaemon(true);
			th.start();
		}
	}

	// Both the configuration file path and the resolution of relative plugin paths are built on
	// this value.
	private String getRuntimePath(){
		return Activator.getDefault().readProperty(JavaProps.RUNTIME_HOME);
	}
	
	// Initializes the manager, then starts the watcher, and stores the manager in the resolver
	// field only when both steps succeed, so a failed attempt leaves resolver null and the next
	// getResolver call tries again.
	private void createResolver() throws ResolverInitialisationException {
		final String runtimePath = getRuntimePath();
		File confFile = new File(runtimePath + "/properties/engineParameters.xml");
		ExternalValueResolverManager resolver = new ExternalValueResolverManager() {

			IPluginFactory.IRelativePathResolver relativePathResolver = new RelativePathResolver();

			@Override
			protected ClassLoader getConfigurationClassLoader() throws Exception {
				// Configuration classes are loaded through the com.zenriza.engine.core bundle's class
				// loader.
				return Platform.getBundle("com.zenriza.engine.core").adapt(BundleWiring.class).getClassLoader();
			}

			@Override
			protected ClassLoader getModuleClassLoader(String moduleName)
					throws ClassLoaderServiceProvider.ClassLoaderServiceException, Exception {
                // Module class loaders are resolved from the current thread's context class loader
                ClassLoader ccl = Thread.currentThread().getContextClassLoader();
				return moduleClProvider.getClassLoader(ccl, moduleName, null);
			}

			@Override
			protected IPluginFactory.IRelativePathResolver getRelativePathResolver() {
				return relativePathResolver;
			}
		};
		try {
			resolver.init(runtimePath + "/properties/engineParameters.xml");
		} catch (Exception t) {
			// The wrapped message names the absolute configuration path and the cause's message,
			// formatted from ComponentExternalValueResolver_11.
			throw new ResolverInitialisationException(
					String.format(Messages.ComponentExternalValueResolver_11, confFile.getAbsolutePath(), t.getMessage()),
					t);
		}
		try {
			watcher = new Watcher(confFile.toPath());
			watcher.watchConfigurationFile();
		} catch (Exception ex) {
			throw new ResolverInitialisationException(ex);
		}
		this.resolver = resolver;
	}

	private ExternalValueResolverManager resolver;

	@Reference
	private IModuleClassLoaderProvider moduleClProvider;

	private Watcher watcher;
	
	@Activate
	public void activate(){
	}
	
	@Deactivate
	public void deactivate(){
		if (watcher!=null){
			// The interrupt ends processEvents without clearing the resolver, because waiting is
			// still true.
			watcher.th.interrupt();
			watcher = null;
		}
	}
	
	/**
	 * Stops the configuration watcher and drops the resolver so that it is
	 * recreated on next use.
	 */
	private synchronized void unregisterComponent() {
		if (watcher!=null){
			watcher.th.interrupt();
			watcher = null;
		}
	   
		resolver = null;
	}


	// Creates the manager on first use or after unregisterComponent cleared it; callers share one
	// instance until the next configuration change.
	private synchronized ExternalValueResolverManager getResolver() throws Exception {
		if (resolver == null) {
			createResolver();
		}
		return resolver;
	}

	@Override
	public String resolve(String value) throws Exception {
		return getResolver().replace(value).resolved();
	}

	@Override
	public void executeSecured(SecuredRunner runnable) throws Exception {
		try {
			runnable.run();
		} catch (Throwable t) {
			// Any throwable, Errors included, is routed here, so the caller gets a resolver
			// exception unchanged, an initialization failure's cause, or the runnable's own
			// failure exception in place of the caught one.
			throw handleException(t, runnable.getFailure());
		}
	}

	@Override
	public <T> T executeSecured(SecuredRunnerWithResut<T> runnable) throws Exception {
		try {
			return runnable.runWithResult();
		} catch (Throwable t) {
			throw handleException(t, runnable.getFailure());
		}
	}

	private Exception handleException(Throwable executionException, Exception resultingException) {
		// Resolver exceptions are passed through unchanged
		if (executionException instanceof IExternalValueResolverPlugin.ExternalValueResolverException) {
			return (Exception)executionException;
		}
		
		// A resolver that failed to initialise while the runnable ran surfaces as its underlying
		// cause, such as the exception thrown by init.
		if(executionException instanceof ResolverInitialisationException){
			return (Exception)( (ResolverInitialisationException)executionException).getCause();
		}
		
		return resultingException;
	}

	@Override
	public boolean needResolution(String... value) {
		// Delegates to the static check, so this does not build this component's resolver.
		return ExternalValueResolverManager.needResolution(value);
	}
}
