/*
 * Runs one daemon polling loop that reads stored ZipkinSpans through a shared WriteHandler every
 * minute, waiting 30 extra seconds whenever any are found. startRun starts a loop only when none
 * is registered. stopRun clears the flag and the registration, so the old loop exits after its
 * current sleep and a later startRun can create a new one.
 */
package com.rentedex.capcommon.trace.analysis;

import com.rentedex.capcommon.trace.client.local.SqliteWriter;
import com.rentedex.capcommon.trace.client.local.WriteHandler;
import com.rentedex.capcommon.trace.client.local.Writer;
import com.rentedex.capcommon.trace.client.model.ZipkinSpans;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JuniorAnalysisRunner {
	private static final Logger logger = LoggerFactory.getLogger(JuniorAnalysisRunner.class);

	private static Writer writer;

	private static Runner runner;

	/**
	 * Regular pause of 60,000 ms per cycle; extraSleepTime adds 30,000 ms.
	 */
	private static final int cycleSleepTime = 1000 * 60;

	private static final int extraSleepTime = 1000 * 30;

	private static WriteHandler writeHandler = new WriteHandler();

	static {
		writer = new SqliteWriter();
		runner = null;
	}

	public static synchronized void startRun() {
		if (runner == null) {
			runner = new Runner();
			Thread thread = new Thread(runner);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public static synchronized void stopRun() {
		if (runner == null) {
			return;
		}
		runner.runFlag = false;
		runner = null;
	}

	static class Runner implements Runnable {
		volatile boolean runFlag = true;

		@Override
		public void run() {
			while (runFlag) {
				try {
					// if spans are present, wait an extra cycle before the regular sleep
					List<ZipkinSpans> zipkinSpans = writeHandler.read(ZipkinSpans.class, null);
					if (zipkinSpans != null && !zipkinSpans.isEmpty()) {
						Thread.sleep(extraSleepTime);
					}
				} catch (Exception e) {
					// A failed read is logged and the cycle still takes its regular sleep.
					logger.error("Runner fail", e);
				}
				try {
					Thread.sleep(cycleSleepTime);
				} catch (InterruptedException e) {
					logger.error("sleep fail", e);
				}
			}
		}
	}
}
