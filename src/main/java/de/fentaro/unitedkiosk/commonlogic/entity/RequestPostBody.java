package de.fentaro.unitedkiosk.commonlogic.entity;

/**
 * Lets a request body receive a checksum after its other fields are set.
 */
public interface RequestPostBody {
    /**
     * Sets checksum of request parameters.
     *
     * @param checksum checksum
     */
    void setChecksum(String checksum);

}
