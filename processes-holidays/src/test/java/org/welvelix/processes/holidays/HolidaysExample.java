package org.welvelix.processes.holidays;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * The README's example, the host's part only: parses the holidays process definition and runs it to its end in jBPM 3.
 */
public class HolidaysExample {

	public static void main(String[] args) {
		ProcessDefinition definition = ProcessDefinition.parseXmlResource("holidays/processdefinition.xml");
		ProcessInstance instance = new ProcessInstance(definition);
		System.out.println("Process " + definition.getName() + " started in " + instance.getRootToken().getNode().getName());
		instance.signal();
		System.out.println("Process " + definition.getName() + " ended: " + instance.hasEnded() + ", in "
				+ instance.getRootToken().getNode().getName());
	}

}
