/*
 * Source of trace rows per scan id, told afterwards which rows were sent or failed.
 */
package com.rentedex.capcommon.trace.analysis;

import com.rentedex.capcommon.trace.api.TableModel;

import java.util.List;

public interface Reader {
	List<TableModel> read(String indexId);

	void logSuccess(List<TableModel.Unique> uniques);

	void logError(List<TableModel.Unique> uniques);
}
