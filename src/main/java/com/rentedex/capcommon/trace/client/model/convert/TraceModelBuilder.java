/*
 * Declares a class with no fields, methods or explicit constructors.
 */
package com.rentedex.capcommon.trace.client.model.convert;

public class TraceModelBuilder {


}
