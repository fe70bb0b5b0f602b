/*
 * Checks both holidays handlers: the decision handler always returns "approve", and the action
 * handler writes one log line. The log line is captured by attaching a Handler that collects each
 * record's message.
 */
package org.welvelix.processes.holidays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jbpm.graph.exe.ExecutionContext;
import org.junit.jupiter.api.Test;

class MockHandlersTest {

	@Test
	void theActionHandlerLogsItsCall() throws Exception {
		// The list collects only the message text, so the assertion compares the raw strings.
		List<String> messages = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger(MockDecisionHandler.class.getName());
		logger.addHandler(handler);
		try {
			new MockActionHandler().execute(mock(ExecutionContext.class));
		} finally {
			logger.removeHandler(handler);
		}
		assertEquals(List.of("MockActionHandlerCalled"), messages);
	}

	@Test
	void theDecisionHandlerApproves() throws Exception {
		assertEquals("approve", new MockDecisionHandler().decide(mock(ExecutionContext.class)));
	}

}
