/*
 * One value passed through a DataTransformModelStream: a key and its value, the same pair that
 * DataSource.DataSourceRelation holds, whose accessors it takes over.
 */
package com.rentedex.capcommon.trace.client.model.transform;

import com.rentedex.capcommon.trace.client.model.DataSource;

public class Param extends DataSource.DataSourceRelation {
}
