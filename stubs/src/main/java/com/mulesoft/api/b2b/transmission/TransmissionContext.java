/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b.transmission;

/**
 * Where a transmission was made: the event that carried it and the session it continues.
 */
public class TransmissionContext {
    private String muleEventId;
    private TransmissionSession transmissionSession;

    public String getMuleEventId() {
        return muleEventId;
    }

    public void setMuleEventId(String muleEventId) {
        this.muleEventId = muleEventId;
    }

    public TransmissionSession getTransmissionSession() {
        return transmissionSession;
    }

    /**
     * @param transmissionSession the session of an earlier transmission, or null to start one
     */
    public void setTransmissionSession(TransmissionSession transmissionSession) {
        this.transmissionSession = transmissionSession;
    }
}
