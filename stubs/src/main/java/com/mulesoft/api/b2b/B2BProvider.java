/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b;

import com.mulesoft.api.b2b.config.Config;
import com.mulesoft.api.b2b.config.ConfigType;
import com.mulesoft.api.b2b.config.QueryObject;
import com.mulesoft.api.b2b.factory.FactoryResolver;
import com.mulesoft.api.b2b.transmission.Transmission;
import com.mulesoft.api.b2b.transmission.TransmissionContext;
import com.mulesoft.api.b2b.transmission.TransmissionSession;
import com.mulesoft.api.b2b.transmission.TransmissionType;

/**
 * Partner configurations and a record of the transmissions exchanged with partners.
 */
public interface B2BProvider {

    /**
     * @return the factories of the objects handed to this provider
     */
    FactoryResolver getFactoryResolver();

    /**
     * @return the configuration whose key values match the query, or null
     */
    Config getConfig(ConfigType type, Direction direction, QueryObject query)
        throws B2BProviderException;

    /**
     * @return a recorded transmission whose values match the query, or null
     */
    Transmission readTransmission(Direction direction, TransmissionType type, QueryObject query)
        throws B2BProviderException;

    /**
     * Records a transmission.
     *
     * @return the session the transmission belongs to
     */
    TransmissionSession writeTransmission(Direction direction, Transmission transmission,
        TransmissionContext context, TransmissionType type)
        throws B2BProviderException;
}
