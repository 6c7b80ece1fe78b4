/*
 * A Zipkin Sender that does no network I/O; it reports JSON encoding and a 5242880-byte limit (5 ×
 * 1024 × 1024), and wraps each batch in a LocalCall.
 */
package com.rentedex.capcommon.trace.client.local;

import java.util.List;

import zipkin2.Call;
import zipkin2.codec.Encoding;
import zipkin2.reporter.Sender;

public class LocalSender extends Sender {

	/** {@inheritDoc} */
	public Encoding encoding() {
		return Encoding.JSON;
	}

	/** {@inheritDoc} */
	public int messageMaxBytes() {
		return 5242880;
	}

	/** {@inheritDoc} */
	public int messageSizeInBytes(List<byte[]> encodedSpans) {
		// The size is computed from the JSON list encoding reported above.
		return encoding().listSizeInBytes(encodedSpans);
	}

	@Override
	public Call<Void> sendSpans(List<byte[]> encodedSpans) {
		return new LocalCall(encodedSpans);
	}
}
