/*
 * Holds network tuning values with defaults, read and written through plain getters and setters.
 * Nothing here validates a value or applies it to a socket, so a caller reading these settings
 * gets whatever was last set.
 */
package com.veldano.activation;

public class ProMinaConfiguration {

    private int acceptorBacklog = 32;
    
    /**
     * Scales with the host: a machine reporting 4 processors gets 8 I/O threads by default.
     */
    private int ioThreads = (Runtime.getRuntime().availableProcessors() * 2);
    
    private int readerIdleTime = 2;
    
    /**
     * 0x10000 is 65536 bytes, the same default as the send buffer below.
     */
    private int receiveBufferSize = 0x10000;
    
    private int sendBufferSize = 0x10000;
    
    private boolean tcpNoDelay = true;
    
    /**
     * Default of 3; nothing in this class fixes the unit.
     */
    private int thoughputCalcInterval = 3;
    
    /**
     * Zero by default; the setter accepts any int without a range check.
     */
    private int trafficClass = 0;

    public ProMinaConfiguration() {
        super();
    }

    public int getAcceptorBacklog() {
        return acceptorBacklog;
    }

    public void setAcceptorBacklog(int acceptorBacklog) {
        this.acceptorBacklog = acceptorBacklog;
    }

    public int getIoThreads() {
        return ioThreads;
    }

    public void setIoThreads(int ioThreads) {
        // Stores the count as given, so zero or a negative number is kept unchanged.
        this.ioThreads = ioThreads;
    }

    public int getReaderIdleTime() {
        return readerIdleTime;
    }

    public void setReaderIdleTime(int readerIdleTime) {
        this.readerIdleTime = readerIdleTime;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

    /**
     * @return TCP no-delay status.
     */
    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public int getThoughputCalcInterval() {
        return thoughputCalcInterval;
    }

    public void setThoughputCalcInterval(int thoughputCalcInterval) {
        this.thoughputCalcInterval = thoughputCalcInterval;
    }

    /**
     * @return the trafficClass
     */
    public int getTrafficClass() {
        return trafficClass;
    }

    /**
     * @param trafficClass
     *            the trafficClass to set
     */
    public void setTrafficClass(int trafficClass) {
        this.trafficClass = trafficClass;
    }

}
