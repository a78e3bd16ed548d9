package io.dcloud;

/**
 * The runtime's name for the resource lookups of RInformation.
 */
public class PdrR extends RInformation {
}
