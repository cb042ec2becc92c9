/*
 * Gateway implementing Marker that hands its encoder, key material, settings and remote client to
 * BaseRequestGateway and keeps a ResourceLookup; it declares nothing beyond its constructor.
 */
package de.fentaro.unitedkiosk.common.logic.gateway;

import de.fentaro.unitedkiosk.commonlogic.callbacks.Marker;
import de.fentaro.unitedkiosk.commonlogic.service.ByteEncoder;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.KeyMaterial;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;
import de.fentaro.unitedkiosk.commonlogic.service.ResourceLookup;

public class XmlBackedGateway extends BaseRequestGateway implements Marker {

    private final ResourceLookup xmlParser;

    public XmlBackedGateway(ByteEncoder byteEncoder, KeyMaterial keyMaterial, ConfigReader settings,
                            RemoteClient remoteClient, ResourceLookup xmlParser) {

        super(byteEncoder, keyMaterial, settings, remoteClient);

        // Stored after the base constructor has taken the shared request dependencies.
        this.xmlParser = xmlParser;
    }
}
