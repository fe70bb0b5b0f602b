/*
 * Checks the translation plugin for processes against mocked processes and identity services. Each
 * user name becomes an identity, the process is fetched for that identity, and the returned
 * permissions decide read and edit access to the translations. The setup stubs three users on
 * process 9, so one editor, one reader and one refused outsider cover the permission cases. The
 * other tests cover unknown or malformed process ids and the space and audience ids.
 */
package org.welvelix.processes.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/** The translations of a process follow the reading and edition of the process. */
@ExtendWith(MockitoExtension.class)
class ProcessTranslationPluginTest {

  /**
   * The identity ids are distinct, so each getWorkFlow stub below answers for exactly one user.
   */
  private static final long EDITOR_ID     = 11L;

  private static final long READER_ID     = 12L;

  private static final long OUTSIDER_ID   = 13L;

  @Mock
  private ProcessesService  processesService;

  @Mock
  private IdentityManager   identityManager;

  private ProcessTranslationPlugin plugin;

  @BeforeEach
  void setUp() throws Exception {
    // The plugin receives suppliers, so each lambda hands back the mock that the extension created
    // for this test.
    plugin = new ProcessTranslationPlugin(() -> processesService, () -> identityManager);

    // These stubs are lenient because each test uses only some of them; under the strict stubbing
    // of MockitoExtension, an unused stub would fail the test.
    lenient().when(identityManager.getOrCreateUserIdentity("editor")).thenReturn(identity(EDITOR_ID));
    lenient().when(identityManager.getOrCreateUserIdentity("reader")).thenReturn(identity(READER_ID));
    lenient().when(identityManager.getOrCreateUserIdentity("outsider")).thenReturn(identity(OUTSIDER_ID));

    // every account is checked : `editor` may edit the process (and so see it),
    // `reader` only sees it and the outsider is refused
    lenient().when(processesService.getWorkFlow(9, EDITOR_ID)).thenReturn(workFlow(true));
    lenient().when(processesService.getWorkFlow(9, READER_ID)).thenReturn(workFlow(false));
    // The outsider's lookup throws, and the tests expect the plugin to answer with a refusal
    // rather than let the exception propagate.
    lenient().when(processesService.getWorkFlow(9, OUTSIDER_ID)).thenThrow(new IllegalAccessException("can't see"));
  }

  @Test
  void itGrantsTheProcessTranslations() {
    assertEquals("process", plugin.getObjectType());
  }

  @Test
  void theUsersWhoSeeTheProcessReadItsTranslations() throws Exception {
    assertTrue(plugin.hasAccessPermission("9", "editor"));
    assertTrue(plugin.hasAccessPermission("9", "reader"));
    assertFalse(plugin.hasAccessPermission("9", "outsider"));
    // A null user name is refused as well.
    assertFalse(plugin.hasAccessPermission("9", null));
  }

  @Test
  void onlyTheUsersWhoEditTheProcessWriteItsTranslations() throws Exception {
    assertTrue(plugin.hasEditPermission("9", "editor"));
    assertFalse(plugin.hasEditPermission("9", "reader"));
    assertFalse(plugin.hasEditPermission("9", "outsider"));

    // an empty user name never writes the translations and the process is not even read
    assertFalse(plugin.hasEditPermission("9", ""));
    // No lookup may be made with a null identity id, so the empty name must be rejected before any
    // workflow is read.
    verify(processesService, never()).getWorkFlow(anyLong(), isNull());
  }

  @Test
  void anUnknownProcessIsNotFound() throws Exception {
    // A null workflow, unlike the outsider's exception, must raise ObjectNotFoundException rather
    // than a plain refusal.
    when(processesService.getWorkFlow(404, EDITOR_ID)).thenReturn(null);

    assertThrows(ObjectNotFoundException.class, () -> plugin.hasEditPermission("404", "editor"));

    // a process id that is not numeric is refused the same way
    assertThrows(ObjectNotFoundException.class, () -> plugin.hasAccessPermission("abc", "editor"));
    // Process id 0 counts as not found as well.
    assertThrows(ObjectNotFoundException.class, () -> plugin.hasAccessPermission("0", "editor"));
  }

  @Test
  void theTranslationsBelongToNoSpace() {
    // Process translations carry 0 as both their space id and their audience id.
    assertEquals(0, plugin.getSpaceId("9"));
    assertEquals(0, plugin.getAudienceId("9"));
  }

  /**
   * Builds process 9 whose second and third permission flags follow canEdit, while the first and
   * last stay true. The editor and reader workflows differ only in those two flags.
   */
  private static WorkFlow workFlow(boolean canEdit) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(9L);
    workFlow.setAcl(new ProcessPermission(true, canEdit, canEdit, true));
    return workFlow;
  }

  /**
   * For example, identity(11) has id "11" and remote id "user11", under the "organization"
   * provider.
   */
  private static Identity identity(long id) {
    Identity identity = new Identity("organization", "user" + id);
    identity.setId(String.valueOf(id));
    return identity;
  }
}
