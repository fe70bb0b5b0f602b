/*
 * jBPM action handler whose only effect, when the engine runs it, is one info-level log line.
 */
package org.welvelix.processes.holidays;

import java.util.logging.Logger;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class MockActionHandler implements ActionHandler {

	private final static Logger LOG = Logger.getLogger(MockDecisionHandler.class.getName());

	/**
	 * The execution context is never read, so no process variables change.
	 */
	public void execute(ExecutionContext executionContext) {
		LOG.info("MockActionHandlerCalled");
	}

}
