package com.veldano.license;

import com.veldano.plugin.VeldaNoPlugin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * Asks the licence server about this server's licence key and keeps the registered professional plug-ins.
 */
public class LicenseManager {

    private static Logger log = Red5LoggerFactory.getLogger(LicenseManager.class);

    /**
     * Licence type before the licence server has named one
     */
    private static final String UNLICENSED = "unlicensed";

    /**
     * Created eagerly, so every caller shares this one manager and its plug-in list.
     */
    private static final LicenseManager instance = new LicenseManager();

    /**
     * A copy-on-write list, so plug-ins can register while another thread iterates over it.
     */
    private final List<VeldaNoPlugin> plugins = new CopyOnWriteArrayList<>();

    /**
     * Must be set before performLicenseCheck runs, because both the failure path and the success
     * path call it.
     */
    private volatile IActivationHandler activationHandler;

    private volatile String licenseType = UNLICENSED;

    private LicenseManager() {
    }

    /**
     * @return the one licence manager
     */
    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Sends the licence key (the file LICENSE.KEY in red5.root, empty when there is none) to the licence server at
     * the URL in the system property veldano.license.url. The first word of the answer is handed to the activation
     * handler's notifyPlugins, a second word is the licence type. When the server cannot be asked or answers with
     * an error, the handler's checkFailed is called instead.
     */
    public void performLicenseCheck() {
        String[] answer;
        try {
            // When red5.root is unset, the key file is looked up relative to the working
            // directory.
            Path keyFile = Paths.get(System.getProperty("red5.root", ""), "LICENSE.KEY");
            // A missing key file sends an empty body rather than skipping the check.
            byte[] key = Files.exists(keyFile) ? Files.readAllBytes(keyFile) : new byte[0];
            // An unset veldano.license.url makes this line throw, which ends in checkFailed like
            // any other failure.
            HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("veldano.license.url")).openConnection();
            // Enabling output makes HttpURLConnection send the request as a POST.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(key);
            }
            // An error status makes getInputStream throw, so it counts as a failed check. "false
            // startup" gives ["false", "startup"]. An empty body gives [""], so answer[0] is
            // always present.
            answer = new String(conn.getInputStream().readAllBytes()).trim().split("\\s+");
        } catch (Exception e) {
            log.warn("License server could not be asked", e);
            activationHandler.checkFailed();
            return;
        }
        // A one-word answer keeps the previous licence type.
        if (answer.length > 1) {
            licenseType = answer[1];
        }
        // Runs after the type is stored, so the handler already sees the new type.
        activationHandler.notifyPlugins(answer[0]);
    }

    /**
     * Puts the licence type back to unlicensed.
     */
    public void reset() {
        licenseType = UNLICENSED;
    }

    /**
     * @return the live list of registered professional plug-ins
     */
    public List<VeldaNoPlugin> getPlugins() {
        return plugins;
    }

    /**
     * @return the licence type the licence server last named, unlicensed until then
     */
    public String getLicenseType() {
        return licenseType;
    }

    /**
     * @return the activation handler
     */
    public IActivationHandler getActivationHandler() {
        return activationHandler;
    }

    /**
     * @param activationHandler the activation handler
     */
    public void setActivationHandler(IActivationHandler activationHandler) {
        this.activationHandler = activationHandler;
    }

}
