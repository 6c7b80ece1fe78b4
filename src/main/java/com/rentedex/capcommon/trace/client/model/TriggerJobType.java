package com.rentedex.capcommon.trace.client.model;

/**
 * Two job kinds, TRIGGER and RELATION, carrying no extra data.
 */
public enum TriggerJobType {
    TRIGGER,RELATION;
}
