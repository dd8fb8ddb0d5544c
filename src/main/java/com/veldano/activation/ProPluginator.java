package com.veldano.activation;

import com.veldano.license.IActivationHandler;
import com.veldano.license.IAuditable;
import com.veldano.license.LicenseManager;
import com.veldano.override.cauldron.CauldronFireStarter;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.html5.websockets.Websockets;
import com.veldano.server.secondscreen.plugin.SecondScreen;
import com.veldano.server.stream.VeldaNoConnManager;
import com.veldano.server.stream.VeldaNoIO;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.Red5;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.plugin.Red5Plugin;
import org.slf4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Red5-Professional as a plugin.
 * 
 */
public final class ProPluginator extends Red5Plugin implements IActivationHandler {

	private static Logger log = Red5LoggerFactory.getLogger(ProPluginator.class);

	/**
	 * Bean name
	 */
	public static final String NAME = "Red5-Professional";

	// scheduled task that will execute license checks
	private ScheduledFuture<?> licenseCheckTask;

	// validation response text
	private String validationResult = "";

	private SecondScreen secondScreen;

	private Websockets websockets;

	private FileSystemXmlApplicationContext configContext;

	// extensions / features enablers
	private boolean extendRtp = true, extendWebsockets = true, extendSecondScreen = true;

	// status of the plugins
	private static final AtomicBoolean pluginsStarted = new AtomicBoolean(false);

	// number of failed plugin validations
	private static final AtomicInteger failedValidations = new AtomicInteger();

	private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
	
	private String proVersion;

	/**
	 * @return the extendRTP
	 */
	public boolean isExtendRTP() {
		return extendRtp;
	}

	/**
	 * @param extendRTP the extendRTP to set
	 */
	public void setExtendRTP(boolean extendRTP) {
		this.extendRtp = extendRTP;
	}

	/**
	 * @return the extendWebsockets
	 */
	public boolean isExtendWebsockets() {
		return extendWebsockets;
	}

	/**
	 * @param extendWebsockets the extendWebsockets to set
	 */
	public void setExtendWebsockets(boolean extendWebsockets) {
		this.extendWebsockets = extendWebsockets;
	}

	/**
	 * @return the extendSecondScreen
	 */
	public boolean isExtendSecondScreen() {
		return extendSecondScreen;
	}

	/**
	 * @param extendSecondScreen the extendSecondScreen to set
	 */
	public void setExtendSecondScreen(boolean extendSecondScreen) {
		this.extendSecondScreen = extendSecondScreen;
	}

	@Override
	public final void doStart() {
		logServerInfo();
		// pull our version from our jars manifest
		String version = Objects.requireNonNullElse(readManifestAttribute("Pluginator-Version"), "undefined");
		// set the R5P version
		System.setProperty("PRO_VER", version.split(" ")[0]);
		log.info("Starting Red5 Professional, pluginator version {}", version);
		// read configuration
		try {
			// The file under red5.root is tried first. If it cannot be loaded, the copy bundled on
			// the classpath is used.
			configContext = new FileSystemXmlApplicationContext("/${red5.root}/conf/veldano-activation.xml");
		} catch (Exception e) {
			log.error("Looking for default features configuration");
			configContext = new FileSystemXmlApplicationContext("classpath:/veldano-activation.xml");
		}
		// these will account for existing veldano-activation.xml files where these values
		// could not be set yet
		int secondScreenPort = 0;
		int websocketPort = 0;

		if (configContext != null) {
			VeldaNoConfiguration config = (VeldaNoConfiguration) configContext.getBean("configuration");
			VeldaNoIO.debug("VeldaNoConfiguration :" + ((config == null) ? "null" : "found "));
			extendRtp = config.isRtsp();
			extendSecondScreen = config.isSecondscreen();
			extendWebsockets = config.isWebsockets();
			// these properties are optional
			if (config.getSecondScreenPort() >  0) {
				secondScreenPort = config.getSecondScreenPort();
			}
			if (config.getWebsocketPort() > 0) {
				websocketPort = config.getWebsocketPort();
			}
		} else {
			log.info("Configuration context was NULL");
		}

		if (extendSecondScreen) {
			secondScreen = new SecondScreen();
			secondScreen.setServer(server);
			// The port must be set before doStart, since the component reads it when starting.
			if (secondScreenPort > 0) {
				secondScreen.setPort(secondScreenPort);
			}
			secondScreen.setApplicationContext(context);
			secondScreen.doStart();
		}
		if (extendWebsockets) {
			websockets = new Websockets();
			websockets.setServer(server);
			if (websocketPort > 0) {
				websockets.setPort(websocketPort);
			}
			websockets.setApplicationContext(context);
			websockets.doStart();
		}

		log.info("Red5 Professional Activating");

		// The activation handler is looked up by name without initialising the class. If the class
		// is absent, this instance becomes the handler. Any other failure, including a failed
		// invoke or cast, ends the JVM with status 0.
		try {
			// initialize the activation handler
			Class<?> paywalledActivator = Class.forName("com.veldano.castaway.plugin.CastawayPlugin", false,
					ProPluginator.class.getClassLoader());
			Method instance = paywalledActivator.getMethod("getInstance", Object.class);
			LicenseManager.getInstance().setActivationHandler((IActivationHandler) instance.invoke(null, this));
		} catch (ClassNotFoundException e) {
			LicenseManager.getInstance().setActivationHandler(this);
		} catch (Throwable e) {
			log.warn("", e);
			System.exit(0);
		}

		// Runs the first license check 5 seconds after start, then every 900 seconds (15 minutes).
		// Any exception cancels the task, so no further checks run until the next start.
		licenseCheckTask = scheduler.scheduleAtFixedRate(() -> {
			log.debug("Red5 Professional Checking License");
			try {
				LicenseManager.getInstance().performLicenseCheck();
			} catch (Exception e) {
				log.error("Exception during license check", e);
				licenseCheckTask.cancel(false);
			}
		}, 5L, 900L, TimeUnit.SECONDS);

		log.info("Plugination activation waiting for server to settle...");
	}
	
	private void logServerInfo() {
		// get the version
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(Paths.get(System.getProperty("red5.config_root"), "red5.ini").toFile())) {
			// If red5.ini cannot be read, the version falls back to "undefined" below.
			p.load(in);
		} catch (Exception e) {
			log.warn("Exception reading ini", e);
		}
		proVersion = p.getProperty("server.version", "undefined");
		// log version
		log.info("Version - server: {} pro: {}", Red5.getFMSVersion(), proVersion);
		// log memory info
		Runtime runtime = Runtime.getRuntime();
		OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
		log.info("Operating system: {} version: {}", osBean.getName(), osBean.getVersion());
		log.info("Processor arch: {} available: {}", osBean.getArch(), runtime.availableProcessors());
		log.info("Memory - free: {} total: {} max: {}", runtime.freeMemory(), runtime.totalMemory(), runtime.maxMemory());
	}	

	@Override
	public final void doStop() throws Exception {
		log.info("Stopping Red5 Professional");
		try {
			// The scheduler is static and shut down with shutdownNow. After a stop, it rejects new
			// tasks for the rest of the JVM's life.
			scheduler.shutdownNow();
		} catch (Exception e) {
			log.warn("Exception on scheduler shutdown", e);
		}
		// Each plugin is stopped on its own, so one failing stop does not prevent the others.
		LicenseManager.getInstance().getPlugins().forEach(plugin -> {
			try {
				plugin.doStopProPlugin();
			} catch (Exception e) {
				log.warn("Exception on stop for {}", plugin.getName(), e);
			}
		});
		if (configContext != null) {
			configContext.close();
		}
		// shutdown JVM
        System.exit(0);		
	}

	@Override
	public void checkFailed() {
		log.error("Check failed");
	}

	@Override
	public final void notifyPlugins(String validation) {
		log.debug("Notify professional plugins of validation: {}", validation);
		// Stored so that later audits and keys use the latest validation text.
		validationResult = validation;

		LicenseManager manager = LicenseManager.getInstance();
		if (!Boolean.parseBoolean(validation)) {
			// count the failed validation
			int attempts = failedValidations.incrementAndGet();
			// If one validation arrives per scheduled check, the limit of 384 failures equals 384
			// × 15 minutes = 96 hours of consecutive failures. Any successful validation resets
			// the count to zero.
			log.info("Plugin validation failed {} times", attempts);
			// if failures hits max, change server to limited mode
			if (attempts >= 384) {
				// reset the license manager
				manager.reset();
				// reduce current connections to license limit
				reduceConnectionsToLimit();
			}
		} else {
			// reset counter
			failedValidations.set(0);
			log.info("Successfully validated plugin license");
		}

		// after the first validation, grab the config and start the cauldron it holds final
		// values to start things up and set thrid party libs used for pulling dependencies / updates
		if (pluginsStarted.compareAndSet(false, true)) {

			// The cauldron is ignited before any plugin starts. Its failure is logged but does not
			// stop the plugin loop.
			try {
				// these are pre-requisites to starting the plugin; ensure that they
				// are set within the cauldron conf, so the background
				// threads of license check(s) can operate.

				VeldaNoConfiguration config = (VeldaNoConfiguration) configContext.getBean("configuration");
				log.info("Starting caludron");
				// "for internal use" flag
				CauldronFireStarter.nativeDev  = config.isReservedInternalFlag1(); 
				// start the cauldron
				CauldronFireStarter.ignite(config.getLibraryLoader(), config.getCauldronDeployer(), config.getNativeLoader());

			} catch (Exception e) {
				log.error("{}", e);
			}

			// Class names started during this first pass. A second plugin instance of the same
			// class is skipped.
			Set<String> startedNames = new HashSet<>();
			// The plugin key is the raw bytes of the validation text.
			byte[] key = validationResult.getBytes();
			for (VeldaNoPlugin plugin : manager.getPlugins()) {
				// set the registration key
				plugin.setKey(key);
				// do verification
				if (plugin.doCheck()) {
					// ensure the module knows the license
					plugin.setValidatedLicense(validation);
					// get valid plugin futures
					Future<?> future = scheduler.submit(() -> {
						try {
							String className = plugin.getClass().getName();
							// determine license type required for plugin
							// here we only check for the ones which are different than "pro"
							// "pro" licenses can load all others
							boolean autoscale = className.equals("com.veldano.clustering.autoscale.AutoScale") ||
									 			className.equals("com.veldano.cluster.plugin.ClusterPlugin");
							if (autoscale) {
								String licenseType = manager.getLicenseType();
								switch (licenseType) {
									case "pro":
									case "startup":
									case "startup-annual":
									case "autoscale":
									case "autoscale-annual":
										break;
									default:
										log.info("{} not loading for license type: {}", plugin.getName(), licenseType);
										// The plugin is stopped so that it does not stay
										// half-registered under a license type it is not allowed.
										plugin.doStopProPlugin();
										return;
								}
							}
							// ensure a plugin does not get started twice
							if (!startedNames.contains(className)) {
								// start the plugin
								plugin.doStartProPlugin(configContext);
								// keep track
								startedNames.add(className);
							} else {
								log.debug("Plugin already started: {}", className);
							}
						} catch (Exception e) {
							log.warn("Exception starting: {}", plugin.getName(), e);
						}
					});
					// Waits at most 1 second for each plugin start. On timeout the start keeps
					// running on the scheduler and the loop moves on. Only ExecutionException is
					// logged here.
					try {
						future.get(1000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException | ExecutionException | TimeoutException e) {
						if (e instanceof ExecutionException) {
							log.warn("Exception starting: {}", plugin.getName(), e);
						}
					}
				}
			}
			// Ready-state is set only if at least one plugin was started, within its 1 second
			// wait, by the time this check runs.
			if (!startedNames.isEmpty()) {
				log.info("Entering ready-state");
				VeldaNoPlugin.setReady(true);
				// clean up
				startedNames.clear();
			}
		} else {
			// run through remaining modules and set that they're good to go
			byte[] key = validationResult.getBytes();
			// After the first pass, every plugin that passes doCheck gets the new key and license,
			// but none are started here.
			for (VeldaNoPlugin plugin : manager.getPlugins()) {
				// set the registration key
				plugin.setKey(key);
				if (plugin.doCheck()) {
					plugin.setValidatedLicense(validation);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Current Connection Total: {}", VeldaNoConnManager.getInstance().getAllConnections().size());
		}
	}

	/**
	 * Rids the current client connections down to the license limit.
	 */
	private final void reduceConnectionsToLimit() {
		// get a clean array instance of all the connections
		RTMPConnection[] connections = VeldaNoConnManager.getInstance().getAllConnections().toArray(new RTMPConnection[0]);
		// start removal counter
		int count = 0;
		// Every connection in the snapshot is closed, not only those above a limit. The count
		// grows whether or not closing succeeds, so it always ends equal to connections.length.
		for (RTMPConnection conn : connections) {
			try {
				conn.close();
				// remove from connection manager
				VeldaNoConnManager.removeConnection(conn);
				count++;
			} catch (Throwable t) {
				// add to count here assuming that there was a problem removing the item
				count++;
			}
		}
		log.info("Reduced connections to unlicensed limit");
		if (log.isDebugEnabled()) {
			log.debug("Initial connections: {} removed: {}", connections.length, count);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	public String getProVersion() {
		return proVersion;
	}
	
	public static boolean getPluginsStarted() {
		return pluginsStarted.get();
	}

	public FileSystemXmlApplicationContext getConfigContext() {
		return configContext;
	}

	@Override
	public final boolean audit(IAuditable auditable) {
		log.debug("Audit {}", auditable.getClass().getName());
		// compare what youve been handed to what we have cached
		return auditable.getActivator().equals(new HashablePluginActivation(validationResult.getBytes()));
	}

	@Override
	public final boolean auditConnection(RTMPConnection connection) {
		return true;
	}

	/**
	 * Retrieve an attribute from the manifest.
	 * 
	 * @param name attribute name
	 * @return attribute value or null
	 */
	private String readManifestAttribute(String name) {
		String val = null;
		JarFile jar = null;
		Class<?> cls = getClass();
		URL url = cls.getResource(String.format("/%s.class", cls.getName().replace('.', '/')));
		log.trace("Resource path: {}", url.getPath());
		// Keeps the part of the resource URL before the jar separator and drops a leading "file:".
		// For example, "file:/opt/red5/plugins/x.jar!/com/…/ProPluginator.class" becomes
		// "/opt/red5/plugins/x.jar".
		String jarPath = url.getPath().split("!")[0];
		if (jarPath.startsWith("file:")) {
			jarPath = jarPath.substring(jarPath.indexOf(':') + 1);
		}
		log.trace("Jar path: {}", jarPath);
		try {
			// The jar is opened without signature verification and is always closed in the finally
			// block.
			jar = new JarFile(new URI(jarPath).getPath(), false);
			Attributes attrs = jar.getManifest().getMainAttributes();
			if (attrs != null) {
				val = attrs.getValue(name);
			}
		} catch (Exception e) {
			log.warn("Error loading plugin manifest", e);
		} finally {
			if (jar != null) {
				try {
					jar.close();
				} catch (IOException e) {
				}
			}
		}
		return val;
	}

}
