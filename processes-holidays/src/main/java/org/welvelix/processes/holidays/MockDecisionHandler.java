package org.welvelix.processes.holidays;

import java.util.logging.Logger;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.DecisionHandler;

public class MockDecisionHandler implements DecisionHandler {

	private final static Logger LOG = Logger.getLogger(MockDecisionHandler.class.getName());

	/**
	 * Only logs a fixed line and always leaves by "approve"; the execution context is never read.
	 */
	public String decide(ExecutionContext executionContext) {
		LOG.info("MockDecisionHandlerCalled");
		return "approve";
	}

}
