/*
 * Checks that clearing the HTTP request queue with a keep count of two cancels all but the last
 * two waiting tasks, and that those two still run. Each test Task blocks in run() on the shared
 * latch, so the three tasks from occupyPool stay busy and the five queued after them stay waiting.
 * Opening the latch releases everything.
 */
package com.taltenix.fbphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.HttpTaskHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HttpQueueTest {
	static class Task extends Album {
		final CountDownLatch gate;
		volatile boolean ran, cancelled;

		Task(CountDownLatch gate) {
			super("0", "");
			this.gate = gate;
		}

		@Override
		public void run() {
			ran = true;
			try {
				// The 20-second limit means a task gives its worker thread back even if no one
				// ever opens the latch.
				gate.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}

		@Override
		public void cancelRequest() {
			cancelled = true;
		}

		static Task[] queue(CountDownLatch gate, int n) {
			Task[] tasks = new Task[n];
			for (int i = 0; i < n; i++)
				HttpTaskHandler.getInstance().addHttpRequestQueue(tasks[i] = new Task(gate));
			return tasks;
		}

		static void occupyPool(CountDownLatch gate) {
			Task[] busy = queue(gate, 3);
			TestUtil.waitFor("busy pool", () -> busy[0].ran && busy[1].ran && busy[2].ran);
		}
	}

	private final CountDownLatch gate = new CountDownLatch(1);

	/**
	 * Opening the latch after each test lets blocked tasks from a failed test finish, which frees
	 * the workers for the next test.
	 */
	@After
	public void release() {
		gate.countDown();
	}

	@Test
	public void clearHttpRequestQueueKeepsTheLastRemainNumQueued() {
		Task.occupyPool(gate);
		Task[] queued = Task.queue(gate, 5);
		HttpTaskHandler.getInstance().clearHttpRequestQueue(2);
		// A second call with the same count cancels nothing more: after the first call only tasks
		// 3 and 4 remain, and the loop expects exactly tasks 0 to 2 to be cancelled.
		HttpTaskHandler.getInstance().clearHttpRequestQueue(2);
		for (int i = 0; i < 5; i++)
			assertEquals("task " + i, i < 3, queued[i].cancelled);

		gate.countDown();
		TestUtil.waitFor("kept tasks", () -> queued[3].ran && queued[4].ran);
		for (int i = 0; i < 3; i++)
			assertFalse(queued[i].ran);
	}
}
