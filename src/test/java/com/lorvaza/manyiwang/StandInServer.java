package com.lorvaza.manyiwang;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Runs stubs/StubServer.java as the README starts it, on the port of the manyiwang.server setting,
 * for the tests of one class.
 */
public class StandInServer extends ExternalResource {
	private Process process;

	@Override
	protected void before() throws Exception {
		int port = new URL(System.getProperty("manyiwang.server")).getPort();
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/StubServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		// its first line says that it listens
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
	}

	@Override
	protected void after() {
		process.destroy();
		process.onExit().join();
	}

	/** Lets the main looper run until the answer is there (not null, not false), for 10 s at most. */
	static <T> T await(Callable<T> answer) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = answer.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no answer in 10 s");
	}
}
