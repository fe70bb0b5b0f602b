package org.welvelix.processes.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.meeds.social.category.model.CategoryObject;
import io.meeds.social.category.service.CategoryPluginService;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * The Mockito runner fails a test whose stubs go unused, so each test stubs only the calls the
 * plugin makes.
 */
@RunWith(MockitoJUnitRunner.class)
public class ProcessCategoryPluginTest {

  /**
   * The plugin reads this identity id as the long 11 and passes it to the service.
   */
  private static final long            JOHN_ID = 11L;

  @Mock
  private ProcessesService             processesService;

  @Mock
  private IdentityManager              identityManager;

  @Mock
  private CategoryPluginService        categoryPluginService;

  @Test
  public void itAnswersForProcesses() {
    // "process" is also the type that getObject accepts.
    assertEquals("process", plugin().getType());
  }

  @Test
  public void itRegistersWithTheCategoriesOnceBuilt() throws Exception { // NOSONAR
    // init runs once the plugin is built and registers it
    assertTrue(ProcessCategoryPlugin.class.getMethod("init").isAnnotationPresent(PostConstruct.class));

    ProcessCategoryPlugin plugin = plugin();
    plugin.init();

    verify(categoryPluginService).addPlugin(plugin);
  }

  @Test
  public void whoSeesAProcessSeesItsCategories() throws Exception { // NOSONAR
    // canAccess or canAddRequest on the process
    john();
    // Either canAccess or canAddRequest grants access. canEdit alone, on process 7, does not.
    when(processesService.getWorkFlow(5L, JOHN_ID)).thenReturn(workFlow(true, false, false));
    when(processesService.getWorkFlow(6L, JOHN_ID)).thenReturn(workFlow(false, true, false));
    when(processesService.getWorkFlow(7L, JOHN_ID)).thenReturn(workFlow(false, false, true));

    assertTrue(plugin().canAccess("5", "john"));
    assertTrue(plugin().canAccess("6", "john"));
    assertFalse(plugin().canAccess("7", "john"));
  }

  @Test
  public void aHiddenOrUnknownProcessHidesItsCategories() throws Exception { // NOSONAR
    john();
    // A refusal from the service and a null process both give false instead of an exception.
    when(processesService.getWorkFlow(5L, JOHN_ID)).thenThrow(new IllegalAccessException("hidden"));
    when(processesService.getWorkFlow(6L, JOHN_ID)).thenReturn(null);

    assertFalse(plugin().canAccess("5", "john"));
    assertFalse(plugin().canAccess("6", "john"));
    // A non-numeric id, an unknown user or a blank user give false before any process lookup.
    assertFalse(plugin().canAccess("not-an-id", "john"));
    assertFalse(plugin().canAccess("5", "ghost"));
    assertFalse(plugin().canAccess("5", " "));
    // They can see nothing, they can edit nothing either
    assertFalse(plugin().canEdit("5", "john"));
    // A null user cannot edit.
    assertFalse(plugin().canEdit("5", null));
  }

  @Test
  public void onlyAProcessManagerChangesItsCategories() throws Exception { // NOSONAR
    john();
    // On a process, changing its categories is managing it
    when(processesService.getWorkFlow(5L, JOHN_ID)).thenReturn(workFlow(true, true, true));
    when(processesService.getWorkFlow(6L, JOHN_ID)).thenReturn(workFlow(true, true, false));

    assertTrue(plugin().canEdit("5", "john"));
    assertFalse(plugin().canEdit("6", "john"));
  }

  @Test
  public void theCategoriesToFilterByAreThoseOfTheProcessesTheUserSees() throws Exception { // NOSONAR
    john();
    // Categories are looked up by the user's identity id.
    when(processesService.getCategoryIds(JOHN_ID)).thenReturn(List.of(31L, 32L));

    // The space id does not narrow the categories
    assertEquals(List.of(31L, 32L), plugin().getCategoryIds(0L, "john"));
    assertEquals(List.of(31L, 32L), plugin().getCategoryIds(4L, "john"));

    // An anonymous or unknown user is offered no category
    assertEquals(List.of(), plugin().getCategoryIds(0L, "ghost"));
    // The overloads without a user have no one to resolve, so they offer nothing.
    assertEquals(List.of(), plugin().getCategoryIds());
    assertEquals(List.of(), plugin().getCategoryIds(4L));
    // The categories of every process are never looked up
    verify(processesService, never()).getCategoryIds((List) any());
  }

  @Test
  public void aRefusedUserIsOfferedNoCategory() throws Exception { // NOSONAR
    // A refused user is offered no category, not the list of all
    john();
    // A refusal gives an empty list rather than an exception or every category.
    when(processesService.getCategoryIds(JOHN_ID)).thenThrow(new IllegalAccessException("inactive"));

    assertEquals(List.of(), plugin().getCategoryIds(0L, "john"));
  }

  @Test
  public void aLinkIsStoredWithTheCanonicalProcessId() throws IllegalAccessException { // NOSONAR
    // A padded or spaced process id is stored in its canonical form
    CategoryObject padded = plugin().getObject(new CategoryObject("process", "057", null, 3L));
    assertEquals("57", padded.getId());
    assertEquals("process", padded.getType());
    // The space the link belongs to is kept, only the identifier changes.
    assertEquals(3L, padded.getSpaceId());
    assertEquals("57", plugin().getObject(new CategoryObject("process", " 57 ", 0L)).getId());

    CategoryObject canonical = new CategoryObject("process", "57", 0L);
    // An id already in canonical form returns the same instance, not a copy.
    assertSame(canonical, plugin().getObject(canonical));
    // Not a process identifier, or not a process: left as it is
    CategoryObject notAnId = new CategoryObject("process", "x", 0L);
    assertSame(notAnId, plugin().getObject(notAnId));
    CategoryObject other = new CategoryObject("formsList", "057", 0L);
    // Objects of another type are returned untouched, even with a padded id.
    assertSame(other, plugin().getObject(other));

    // Building the object calls no service
    verify(processesService, never()).getCategoryIds(anyLong());
  }

  private ProcessCategoryPlugin plugin() {
    return new ProcessCategoryPlugin(processesService, identityManager, categoryPluginService);
  }

  private void john() {
    // The id is the string "11", which the plugin must parse to match JOHN_ID.
    Identity john = new Identity(String.valueOf(JOHN_ID));
    when(identityManager.getOrCreateUserIdentity("john")).thenReturn(john);
  }

  /**
   * The process is enabled, so only the three flags vary between tests.
   */
  private static WorkFlow workFlow(boolean canAccess, boolean canAddRequest, boolean canEdit) {
    WorkFlow workFlow = new WorkFlow();
    ProcessPermission acl = new ProcessPermission();
    acl.setCanAccess(canAccess);
    acl.setCanAddRequest(canAddRequest);
    acl.setCanEdit(canEdit);
    workFlow.setAcl(acl);
    workFlow.setEnabled(true);
    return workFlow;
  }

}
