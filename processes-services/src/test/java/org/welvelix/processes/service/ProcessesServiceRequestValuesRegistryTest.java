/*
 * Tests the single-slot registry for a RequestValuesPlugin on ProcessesServiceImpl. The slot
 * starts empty, a later registration replaces an earlier one, removal clears it only when given
 * the registered instance, and registering null throws IllegalArgumentException. The service is
 * built with every collaborator null, so these calls are shown to work without storage, identity
 * or project services.
 */
package org.welvelix.processes.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;

import org.welvelix.processes.plugin.RequestValuesPlugin;
import org.junit.Test;

public class ProcessesServiceRequestValuesRegistryTest {

  /**
   * JUnit 4 creates a new test-class instance for each test method, so every test starts from an
   * empty registry.
   */
  private final ProcessesServiceImpl processesService =
                                                      new ProcessesServiceImpl(null, // processesStorage
                                                                               null, // projectService
                                                                               null, // identityManager
                                                                               null, // userAcl
                                                                               null, // spaceService
                                                                               null, // processesAttachmentService
                                                                               null, // statusService
                                                                               null, // labelService
                                                                               null, // listenerService
                                                                               null); // processTranslationService

  @Test
  public void noPluginIsRegisteredByDefault() {
    assertNull(processesService.getRequestValuesPlugin());
  }

  @Test
  public void aSecondRegistrationReplacesTheFirst() {
    RequestValuesPlugin first = mock(RequestValuesPlugin.class);
    RequestValuesPlugin second = mock(RequestValuesPlugin.class);
    processesService.addRequestValuesPlugin(first);
    processesService.addRequestValuesPlugin(second);

    // The slot holds one plugin, and the last addRequestValuesPlugin call decides which.
    assertSame(second, processesService.getRequestValuesPlugin());
  }

  @Test
  public void onlyTheRegisteredPluginUnregisters() {
    RequestValuesPlugin registered = mock(RequestValuesPlugin.class);
    processesService.addRequestValuesPlugin(registered);

    // Removing another plugin leaves the registered one in place
    processesService.removeRequestValuesPlugin(mock(RequestValuesPlugin.class));
    assertSame(registered, processesService.getRequestValuesPlugin());

    // Passing the registered instance itself is what empties the slot.
    processesService.removeRequestValuesPlugin(registered);
    assertNull(processesService.getRequestValuesPlugin());
  }

  @Test
  public void aNullPluginIsRefused() {
    // A null plugin is rejected rather than treated as clearing the slot.
    assertThrows(IllegalArgumentException.class, () -> processesService.addRequestValuesPlugin(null));
  }

}
