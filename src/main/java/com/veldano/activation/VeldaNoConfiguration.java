package com.veldano.activation;

public class VeldaNoConfiguration {

    /**
     * Port for rtsp
     */
    private int rtspPort = 8554;

    /**
     * Port for 2nd screen
     */
    private int secondScreenPort = 8088;

    /**
     * Port for websocket
     */
    private int websocketPort = 6262;

    /**
     * Flag to enable incoming websockets connections
     */
    private boolean websockets = true;

    /**
     * Flag to enable incoming rtsp connections
     */
    private boolean rtsp = true;

    /**
     * Flag to enable incoming second screen connections
     */
    private boolean secondscreen = true;

    /**
     * Flag to enable recording
     */
    private boolean enableRecording = false;

    /**
     * Library loader class name
     */
    private String libraryLoader;

    /**
     * Cauldron deployer class name
     */
    private String cauldronDeployer;

    /**
     * Native loader class name
     */
    private String nativeLoader;

    /**
     * Reserved internal flag
     */
    private boolean reservedInternalFlag1 = false;

    /**
     * Defaults are set here rather than at the field declarations, and each setter replaces them
     * without a null or format check.
     */
    public VeldaNoConfiguration() {
        super();
        // default class names
        libraryLoader = "com.veldano.media.transform.codec.LibraryLoader";
        // The names are only stored as strings, so a wrong name goes unnoticed here.
        cauldronDeployer = "com.veldano.media.transform.codec.AVCDecoder";
        nativeLoader = "com.veldano.media.transform.codec.AVCProcessor";
    }

    /**
     * Get the VeldaNo specific network setting for the rtsp port.
     *
     * @return The port for rtsp
     */
    public int getRtspPort() {
        return rtspPort;
    }

    /**
     * Set the VeldaNo specific network setting for the rtsp port.
     *
     * @param rtspPort
     *         The port to use for rtsp specific network communications
     */
    public void setRtspPort(int rtspPort) {
        this.rtspPort = rtspPort;
    }

    /**
     * Get the VeldaNo specific network setting for the 2nd screen port.
     *
     * @return The port for 2nd screen
     */
    public int getSecondScreenPort() {
        return secondScreenPort;
    }

    /**
     * Set the VeldaNo specific network setting for the 2nd screen port.
     *
     * @param secondScreenPort
     *         The port to use for 2nd screen specific network communications
     */
    public void setSecondScreenPort(int secondScreenPort) {
        this.secondScreenPort = secondScreenPort;
    }

    /**
     * Get the VeldaNo specific network setting for the Websocket port.
     *
     * @return The port for Websockets
     */
    public int getWebsocketPort() {
        return websocketPort;
    }

    /**
     * Set the VeldaNo specific network setting for the Websocket port.
     *
     * @param websocketPort
     *         The port to use for websocket specific network communications
     */
    public void setWebsocketPort(int websocketPort) {
        this.websocketPort = websocketPort;
    }

    /**
     * Indicates if incoming websockets connections are allowed.
     *
     * @return If new websockets connections allowed
     */
    public boolean isWebsockets() {
        return websockets;
    }

    /**
     * Set to allow/disallow new incoming websocket connections.
     *
     * @param enabled Whether to allow new websocket connections
     */
    public void setWebsockets(boolean enabled) {
        this.websockets = enabled;
    }

    /**
     * Indicates if incoming rtsp connections are allowed.
     *
     * @return If new rtsp connections allowed
     */
    public boolean isRtsp() {
        return rtsp;
    }

    /**
     * Set to allow/disallow new incoming rtsp connections.
     *
     * @param enabled Whether to allow new rtsp connections
     */
    public void setRtsp(boolean enabled) {
        this.rtsp = enabled;
    }

    /**
     * Indicates if incoming 2nd screen connections are allowed.
     *
     * @return If new 2nd screen connections allowed
     */
    public boolean isSecondscreen() {
        return secondscreen;
    }

    /**
     * Set to allow/disallow new incoming 2nd screen connections.
     *
     * @param enabled Whether to allow new 2nd screen connections
     */
    public void setSecondscreen(boolean enabled) {
        this.secondscreen = enabled;
    }

    /**
     * The getter name keeps the "Enable" prefix of the field, so the boolean property is named
     * enableRecording.
     */
    public boolean isEnableRecording() {
        return enableRecording;
    }
    
    public void setEnableRecording(boolean enabled) {
        this.enableRecording = enabled;
    }

    /**
     * @return cauldronDeployer
     */
    public String getCauldronDeployer() {
        return cauldronDeployer;
    }

    /**
     * Stores the name as given, including null, replacing the constructor default.
     */
    public void setCauldronDeployer(String className) {
        this.cauldronDeployer = className;
    }

    public String getLibraryLoader() {
        return libraryLoader;
    }

    /**
     * Stores the name as given, including null, replacing the constructor default.
     */
    public void setLibraryLoader(String className) {
        this.libraryLoader = className;
    }

    /**
     * @return the nativeLoader
     */
    public String getNativeLoader() {
        return nativeLoader;
    }

    /**
     * @param className
     *            the nativeLoader to set
     */
    public void setNativeLoader(String className) {
        this.nativeLoader = className;
    }

    /**
     * Off by default.
     */
    public boolean isReservedInternalFlag1() {
        return reservedInternalFlag1;
    }

    public void setReservedInternalFlag1(boolean set) {
        this.reservedInternalFlag1 = set;
    }
}
