/*
 * Checks when a ProcessAnal worker gives up by backdating its start time with setsTime; when
 * checkingStatus returns false, it also queues "***exit" as the worker's input.
 */
package com.syvabex.RPVMS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

public class ProcessAnalTest {

	@Test
	public void checkingStatusTellsAHungOrIdleWorkerToExit() throws Exception {
		long now = System.currentTimeMillis();
		ProcessAnal idle = new ProcessAnal();
		idle.setsTime(now - 4 * 60 * 1000);
		assertTrue(idle.checkingStatus());
		assertNull(idle.getInputData());
		idle.setsTime(now - 31 * 60 * 1000);
		assertFalse(idle.checkingStatus());
		assertEquals("***exit", idle.getInputData());

		ProcessAnal busy = new ProcessAnal();
		Field running = ProcessAnal.class.getDeclaredField("bRunning");
		running.setAccessible(true);
		// Reflection sets the private bRunning flag to mark the worker busy; a busy worker still
		// passes the check at two minutes but not at four.
		running.setBoolean(busy, true);
		busy.setsTime(now - 2 * 60 * 1000);
		assertTrue(busy.checkingStatus());
		busy.setsTime(now - 4 * 60 * 1000);
		assertFalse(busy.checkingStatus());
		assertEquals("***exit", busy.getInputData());
	}

	@Test
	public void requestWithTooFewFieldsLeavesTheWorkerIdle() throws Exception {
		ProcessAnal worker = new ProcessAnal();
		Field running = ProcessAnal.class.getDeclaredField("bRunning");
		running.setAccessible(true);
		new Thread(worker).start();
		worker.setInputData("CST_REL@1");
		// Waits at most 50 × 100 ms, about five seconds, for the worker to take the input and
		// leave its running state.
		for (int i = 0; i < 50 && (worker.getInputData() != null || running.getBoolean(worker)); i++)
			Thread.sleep(100);
		worker.setsTime(System.currentTimeMillis() - 4 * 60 * 1000);
		// Four minutes passes only under the idle limit, so true here shows the short request left
		// the worker idle.
		assertTrue(worker.checkingStatus());
		worker.exit();
	}
}
