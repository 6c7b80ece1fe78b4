/*
 * Names the four lists NameList stores; each constant's name is its map key.
 */
package com.rentedex.capcommon.trace.client;

public enum NameListEnum {
	includeServices,
	excludeServices,
	includeSpans,
	excludeSpans
}
