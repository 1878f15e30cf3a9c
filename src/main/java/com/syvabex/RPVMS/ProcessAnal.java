/*
 * Runs one request at a time for a process that talks to an RpvmRunProcess. Request strings arrive
 * through setInputData and are split on '@'. The named product from the runner's library
 * repository is evaluated, and the result goes back as "[^R^]" plus text, or an error goes back as
 * "[^E^]FALSE@000@" plus a message. inputMonitor guards the hand-off between the thread calling
 * setInputData or exit and the run loop. sTime is reset on each input, and checkingStatus compares
 * it against a 3-minute busy limit and a 30-minute idle limit, calling exit to end the loop.
 */
package com.syvabex.RPVMS;

import com.syvabex.RPVMS.jna.Product;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessAnal implements Runnable {
	public String pid = null;

	private static final Logger logger = LogManager.getLogger(ProcessAnal.class);
	private RpvmRunProcess rpvmRunner;

	private String result;
	private String inputData;
	/**
	 * Lock and wait/notify object shared by run, setInputData and exit; only one pending request
	 * is held, so a second setInputData before run takes the first replaces it.
	 */
	private Object inputMonitor;

	/**
	 * True only while a request is being evaluated, which makes checkingStatus apply the 3-minute
	 * limit instead of the 30-minute one.
	 */
	private boolean bRunning = false;

	private long sTime;

	private int dataCount = 0;

	public ProcessAnal() {
		this.inputMonitor = new Object();
		sTime = System.currentTimeMillis();

	}

	public ProcessAnal(RpvmRunProcess rpvmP) {
		this.rpvmRunner = rpvmP;
		this.inputMonitor = new Object();
		sTime = System.currentTimeMillis();
		pid = getProcessId("<pid>");

	}

	/**
	 * Sends the PID to the runner as "[PID]" followed by the id.
	 */
	public void setPID() {
		try {
			if (pid == null)
				pid = getProcessId("<pid>");
			if (rpvmRunner != null)
				rpvmRunner.send("[PID]" + pid);
		} catch (IOException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Keeps the text before the first '@' of the runtime name only if it parses as a long, so
	 * "1234@host" gives "1234" and anything else gives fallback.
	 */
	private String getProcessId(final String fallback) {
		// Note: may fail in some JVM implementations
		// therefore fallback has to be provided

		// something like '<pid>@<hostname>', at least in SUN / Oracle JVMs
		final String jvmName = ManagementFactory.getRuntimeMXBean().getName();

		String pid = jvmName.split("@")[0];

		try {
			return Long.toString(Long.parseLong(pid));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	@Override
	public void run() {
		String[] params = null;
		logger.info("[{}]Pricing process Start.", pid);

		while (true) {
			try {
				synchronized (inputMonitor) {
					if (inputData == null) {
						// Waits only when nothing is pending; because inputData is checked under
						// the lock, a notify that comes before the wait is not lost.
						inputMonitor.wait();
					}
				}
			} catch (InterruptedException e1) {
				logger.error("[{}]*Interrupted Exception.", pid);
				e1.printStackTrace();
				break;
			}

			if ((inputData != null) && (inputData.length() >= 3)) {
				if ("***exit".equals(inputData)) {
					logger.debug("[{}]*Finding the termination character.[ ***exit ]", pid);
					break;
				}

				bRunning = true;
				synchronized (inputMonitor) {
					// For example, "P1@a@b" gives ["P1","a","b"]; clearing the buffer under the
					// lock lets the next request be accepted while this one runs.
					params = inputData.split("@");
					inputData = null;
				}

				// A request with fewer than three fields gets an error reply naming its first
				// field and is otherwise skipped.
				if (params.length < 3) {
					try {
						if (rpvmRunner != null)
							rpvmRunner.send("[^E^]FALSE@000@input data argument fail-" + params[0]);
					} catch (IOException e) {
						logger.error("[" + pid + "]" + e.getMessage());
						e.printStackTrace();
					}
					bRunning = false;
					continue;
				}

				// A six-field request uses its fifth field as the second argument, so
				// "P@x@y@z@w@v" evaluates with "x" and "w".
				if (params.length == 6)
					params[2] = params[4];

				try {
					logger.debug("[" + pid + "]* Evaluate a product");
					logger.debug("[" + pid + "]* param[0] :" + params[0]);
					logger.debug("[" + pid + "]* param[1] :" + params[1]);
					logger.debug("[" + pid + "]* param[2] :" + params[2]);

					Product product = rpvmRunner.getLibRepository().getProduct(params[0]);
					if (product == null)
						throw new RuntimeException("There are no '" + params[0] + "' products in the repository.");
					result = new ProductEvaluate(product, pid).runProductEvaluate(params[1], params[2]);
					logger.debug("[{}]* return : {}", pid, result);

					if ((result == null) || result.length() == 0)
						throw new RuntimeException("product evaluate retrun null");

					if (rpvmRunner != null) {
						result = "[^R^]" + result;
						rpvmRunner.send(result);
						dataCount++;
					} else {
						logger.error("[{}]rpvmRunner is null.", pid);
						logger.error("[{}]can't send result = {}", pid, result);
						// Without a runner the result cannot be delivered, so the loop stops.
						break;
					}

				} 
				catch (RuntimeException er) {
					// A missing product or an empty result also lands here as an error reply; a
					// failure to send that reply is ignored.
					try {
						if (rpvmRunner != null)
							rpvmRunner.send("[^E^]FALSE@000@" + er.getMessage());
					} catch (IOException e) {
					}
					logger.error("[{}]{}", pid, er.getMessage());
				}

				catch (Exception e) {
					try {
						if (rpvmRunner != null)
							rpvmRunner.send("[^E^]FALSE@000@" + e.getMessage());
					} catch (IOException e1) {
					}
					logger.error("[{}]{}", pid, e.getMessage());

				}

				bRunning = false;
				params = null;
			} else {
				// discard input too short to be a request so the loop waits again
				inputData = null;
			}
		}

		logger.info("[{}]ProcessAnal End.", pid);

	}

	public String getInputData() {
		return inputData;
	}

	public void setInputData(String inputData) {
		sTime = System.currentTimeMillis();
		synchronized (inputMonitor) {
			this.inputData = inputData;
			inputMonitor.notify();
		}

	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * Puts the "***exit" sentinel in the buffer, which the run loop treats as a stop and
	 * ProcessChecker reads through getInputData.
	 */
	public void exit() {
		synchronized (inputMonitor) {
			this.inputData = "***exit";
			inputMonitor.notify();
		}
	}

	public long getsTime() {
		return sTime;
	}

	public void setsTime(long sTime) {
		this.sTime = sTime;
	}

	public boolean checkingStatus() {
		long eTime = System.currentTimeMillis();

		// 3 * 60 * 1000 = 180,000 ms; for example, a request still running 181 seconds after its
		// input calls exit and returns false.
		if (bRunning && eTime - sTime > 3 * 60 * 1000) // 3분간 멈춤
		{
			logger.error("[{}]3 minutes stopped state -> process kill.", pid);
			exit();
			return false;
		} else if (eTime - sTime > 30 * 60 * 1000) // 30분간 데이터 입력이 없다면 종료
		{
			logger.error("[{}]It has exceeded the input latency.( 30 minutes) -> process kill.", pid);
			exit();
			return false;
		}

		logger.debug("[{}]checking process - normal.", pid);

		return true;
	}

}
