/*
 * Exposes a single transfer entry point that receives a local Writer.
 */
package com.rentedex.capcommon.trace.analysis;

import com.rentedex.capcommon.trace.client.local.Writer;

public class TransferJob {

	public void transfer(Writer writer) {
	}
}
