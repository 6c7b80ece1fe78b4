/*
 * Buffers encoded spans in two static stages and writes them out in batches. addList places raw
 * JSON bytes in producerBuffer. A daemon worker takes each item, decodes it with JSON_V2 and moves
 * it into consumerBuffer. A daemon watcher wakes periodically; both the worker and the watcher
 * call checkAndFlush. A batch goes to LocalWriteHandler.write when consumerBuffer reaches
 * bufferLimit or enough milliseconds have passed since the last flush.
 */
package com.rentedex.capcommon.trace.client.local;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedTransferQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zipkin2.Span;
import zipkin2.codec.SpanBytesDecoder;

public class LocalBuffer {

	private static Logger logger = LoggerFactory.getLogger(LocalBuffer.class);

	private static int bufferLimit = 5000;

	/**
	 * Treated as milliseconds, both as the watcher's sleep and as the elapsed-time flush
	 * threshold; the default 60000 is 60 seconds.
	 */
	private static int bufferAutoCommitCount = 60000;

	private static boolean keepWatch = true;

	/**
	 * Starting at 0 makes the first check flush at once, because current millis minus 0 far
	 * exceeds 60000.
	 */
	private static long flushTime = 0;

	private static LinkedTransferQueue<byte[]> producerBuffer = new LinkedTransferQueue<>();

	private static LinkedTransferQueue<Span> consumerBuffer = new LinkedTransferQueue<>();

	private static WatchThread watchThread;

	private static WorkThread workThread;

	public void destroy() {
		// The loops test this flag only between iterations, so a worker blocked in take notices it
		// only after another item arrives.
		keepWatch = false;
		producerBuffer.clear();
		consumerBuffer.clear();
	}

	public static void setBufferLimit(int bufferLimit) {
		LocalBuffer.bufferLimit = bufferLimit;
	}

	public static void setBufferAutoCommitCount(int bufferAutoCommitCount) {
		LocalBuffer.bufferAutoCommitCount = bufferAutoCommitCount;
	}

	private static synchronized void startWatchThread() {
		if (watchThread == null) {
			watchThread = new WatchThread();
			initThread(watchThread);
		}
		if (workThread == null) {
			workThread = new WorkThread();
			initThread(workThread);
		}
	}

	private static void initThread(Thread thread) {
		thread.setDaemon(true);
		thread.start();
	}

	public static void addList(List<byte[]> spans) {
		// Threads are started on the first call, even when the list is empty.
		startWatchThread();
		if (spans == null || spans.isEmpty()) {
			return;
		}

		for (byte[] span : spans) {
			if (span != null && span.length > 0) {
				add(span);
			}
		}
	}

	private static void add(byte[] span) {
		producerBuffer.put(span);
	}

	private static boolean checkFlush() {
		if (consumerBuffer.size() >= bufferLimit) {
			return true;
		}
		if (System.currentTimeMillis() - flushTime >= bufferAutoCommitCount) {
			return true;
		}
		return false;
	}

	public static void flush() {
		flush(true);
	}

	private static void flush(boolean all) {
		flushTime = System.currentTimeMillis();

		// A partial flush drains at most bufferLimit; with 7000 queued and a limit of 5000, it
		// writes 5000 and leaves 2000.
		List<Span> transferList = new ArrayList<>(all ? 0 : bufferLimit);
		if (all) {
			consumerBuffer.drainTo(transferList);
		} else {
			consumerBuffer.drainTo(transferList, bufferLimit);
		}
		LocalWriteHandler.write(transferList);
	}

	private static void checkAndFlush() {
		if (LocalBuffer.checkFlush()) {
			LocalBuffer.flush(false);
		}
	}

	private static class WatchThread extends Thread {
		@Override
		public void run() {
			while (keepWatch) {
				try {
					Thread.sleep(bufferAutoCommitCount);
				} catch (InterruptedException e) {
					logger.error("WatchThread fail", e);
				}
				LocalBuffer.checkAndFlush();
			}
		}
	}

	private static class WorkThread extends Thread {
		@Override
		public void run() {
			// The catch sits outside the loop, so an interrupt ends the worker for good;
			// workThread stays non-null, so startWatchThread does not replace it.
			try {
				while (keepWatch) {
					byte[] bytes = producerBuffer.take();
					Span span = SpanBytesDecoder.JSON_V2.decodeOne(bytes);
					consumerBuffer.put(span);
					LocalBuffer.checkAndFlush();
				}
			} catch (InterruptedException e) {
				logger.error("WorkThread fail", e);
			}
		}
	}
}
