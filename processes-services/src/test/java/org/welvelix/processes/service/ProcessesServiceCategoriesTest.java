/*
 * Tests the Category handling of ProcessesServiceImpl against Mockito mocks of storage,
 * identities, ACL, listeners, translations and the two category services. Each test builds a fresh
 * service through service(), which fills the constructor and then injects the category services by
 * setter, and most first call activeUser() to stub an enabled identity. The cases cover a listing
 * narrowed to a Category and its sub-Categories, the Categories of the processes a user may see,
 * the batch lookup of Categories for listed processes, and unlinking Categories when a process is
 * deleted. MockitoJUnitRunner fails a test on any stub it never uses, so each stub also asserts
 * that the call happens.
 */
package org.welvelix.processes.service;

import io.meeds.social.category.model.CategoryObject;
import io.meeds.social.category.service.CategoryLinkService;
import io.meeds.social.category.service.CategoryService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.model.ProcessDeletion;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.ProcessesFilter;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import org.mockito.Mock;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Unit tests for the Categories support of the {@link ProcessesServiceImpl} :
 * filtering the processes of a Category (and its sub-Categories) and the
 * Categories attached to the processes.
 */
@RunWith(MockitoJUnitRunner.class)
public class ProcessesServiceCategoriesTest {

  /**
   * Used both as the identity id stubbed in activeUser() and as the user passed to every service
   * call, so the two must stay equal.
   */
  private static final long   USER_ID = 1L;

  @Mock
  private ProcessesStorage    processesStorage;

  @Mock
  private IdentityManager     identityManager;

  @Mock
  private UserACL             userACL;

  @Mock
  private ListenerService     listenerService;

  @Mock
  private ProcessTranslationService  processTranslationService;

  @Mock
  private CategoryLinkService categoryLinkService;

  @Mock
  private CategoryService     categoryService;

  @Test
  public void aCategoryFilterListsTheProcessesOfTheCategoryAndItsSubcategories() throws Exception {
    // Needed because the listing looks up the user; under the strict runner, the identity and ACL
    // stubs in activeUser() failing to be used would fail the test.
    activeUser();
    // the Category 20 has the sub-Category 21
    when(categoryService.getSubcategoryIds(20L, 0L, 0L, 4L)).thenReturn(List.of(21L));
    // Category 20 links processes 5 and 6; its sub-Category 21 repeats 6 so the deduplication can
    // be observed.
    when(categoryLinkService.getLinkedObjects(20L, List.of("process"), 0, 0)).thenReturn(List.of(link("5"), link("6")));
    // The formsList object with id 8 must not reach the ids, which shows the service keeps only
    // objects of type process.
    when(categoryLinkService.getLinkedObjects(21L, List.of("process"), 0, 0))
                                                                             .thenReturn(List.of(link("6"),
                                                                                                 link("7"),
                                                                                                 // a non-process object ignored
                                                                                                 new CategoryObject("formsList",
                                                                                                                    "8",
                                                                                                                    0L)));

    // The query, enabled and manager values set here are read back from the captured filter below
    // to show that setting the ids leaves them unchanged.
    ProcessesFilter filter = new ProcessesFilter("hr", true, false, null);
    filter.setCategoryId(20L);

    // Offset 0 and limit 10 go through unchanged, though findWorkFlows takes the user id between
    // the filter and the paging values.
    service().getWorkFlows(filter, 0, 10, USER_ID);

    // The captor reads the filter that the storage actually received, where the category has been
    // replaced by a list of process ids.
    ArgumentCaptor<ProcessesFilter> queried = ArgumentCaptor.forClass(ProcessesFilter.class);
    // Trace: 5 and 6 from Category 20, then 6 again (dropped) and 7 from Category 21, with 8
    // skipped for its type, giving [5, 6, 7] in the order first seen; List equality makes that
    // order part of the check.
    verify(processesStorage).findWorkFlows(queried.capture(), eq(USER_ID), eq(0), eq(10));
    // the processes of both the Category and its sub-Category, deduplicated
    assertEquals(List.of(5L, 6L, 7L), queried.getValue().getIds());
    // the other search criteria are preserved
    assertEquals("hr", queried.getValue().getQuery());
    // Comparing the boxed Boolean getters to literals fails on null as well as on the opposite
    // value.
    assertEquals(true, queried.getValue().getEnabled());
    assertEquals(false, queried.getValue().getManager());
  }

  /**
   * An empty Category short-circuits the listing instead of querying storage with an empty id
   * list.
   */
  @Test
  public void aCategoryFilingNoProcessListsNone() throws Exception {
    activeUser();
    // Both stubs must be used under the strict runner, so the service still asks for
    // sub-Categories and links before giving up.
    when(categoryService.getSubcategoryIds(20L, 0L, 0L, 4L)).thenReturn(List.of());
    when(categoryLinkService.getLinkedObjects(20L, List.of("process"), 0, 0)).thenReturn(List.of());

    ProcessesFilter filter = new ProcessesFilter();
    filter.setCategoryId(20L);

    // the Category is known but filed with no process : the storage is not even
    // queried, an empty list is returned
    assertTrue(service().getWorkFlows(filter, 0, 10, USER_ID).isEmpty());
    // The any matchers make sure that no findWorkFlows call happens with any arguments.
    verify(processesStorage, never()).findWorkFlows(any(), anyLong(), anyInt(), anyInt());
  }

  /**
   * Without a category, an explicit id list set on the filter is discarded rather than used to
   * restrict the query.
   */
  @Test
  public void withNoCategoryTheListingIsNotRestricted() throws Exception {
    activeUser();

    ProcessesFilter filter = new ProcessesFilter("hr", null, null, null);
    // an unrelated explicit list of ids
    filter.setIds(List.of(5L));

    service().getWorkFlows(filter, 0, 10, USER_ID);

    ArgumentCaptor<ProcessesFilter> queried = ArgumentCaptor.forClass(ProcessesFilter.class);
    verify(processesStorage).findWorkFlows(queried.capture(), eq(USER_ID), eq(0), eq(10));
    // without a category, no list of ids restricts the query
    assertNull(queried.getValue().getIds());
    assertEquals("hr", queried.getValue().getQuery());
    // The cast gives the any() matcher the list type the getLinkedObjects parameter expects.
    verify(categoryLinkService, never()).getLinkedObjects(anyLong(), (List<String>) any(), anyInt(), anyInt());
  }

  @Test
  public void theCategoriesToFilterByAreThoseOfTheProcessesTheUserSees() throws Exception {
    activeUser();
    // Helper arguments are (id, enabled, canAccess, canAddRequest, canEdit); ids 101 to 199 are
    // enabled and accessible, and ids 1 to 4 cover the other combinations.
    List<WorkFlow> listed = new ArrayList<>();
    // many enabled processes the user may access
    LongStream.rangeClosed(1, 99).forEach(id -> listed.add(workFlow(id + 100, true, true, false, false)));
    // an enabled process the user may request, a disabled one the user manages
    listed.add(workFlow(1, true, false, true, false));
    // Process 2 is disabled but the user may edit it, so it is kept, unlike process 3, which is
    // only accessible.
    listed.add(workFlow(2, false, true, false, true));
    // a disabled process the user does not manage : its filing does not leak
    listed.add(workFlow(3, false, true, false, false));
    // an enabled process the user has no right on
    listed.add(workFlow(4, true, false, false, false));
    // Storage returns every process whatever the filter, so the exclusion of 3 and 4 has to come
    // from the service's own check of enabled and the ACL flags.
    when(processesStorage.findWorkFlowRights(any(ProcessesFilter.class), eq(USER_ID))).thenReturn(listed);
    // Only processes 1 and 2 have Categories, keyed by string id; 32 appears once in the result
    // although only process 2 carries it, and 31 appears once although both carry it.
    when(categoryLinkService.getLinkedIds(eq("process"), any()))
                                                                .thenReturn(Map.of("1", List.of(31L),
                                                                                   "2", List.of(31L, 32L)));

    // This overload takes a user id; the one used later takes a list of process ids.
    List<Long> categoryIds = service().getCategoryIds(USER_ID);

    // the distinct categories of the visitable processes only, in one query
    assertEquals(List.of(31L, 32L), categoryIds.stream().sorted().toList());

    // the listing is limited to the rights the user holds, and not paginated, as
    // the found processes are aggregated
    ArgumentCaptor<ProcessesFilter> filter = ArgumentCaptor.forClass(ProcessesFilter.class);
    // The rights query replaces the paginated listing, so all visible processes are collected at
    // once.
    verify(processesStorage).findWorkFlowRights(filter.capture(), eq(USER_ID));
    verify(processesStorage, never()).findWorkFlows(any(), anyLong(), anyInt(), anyInt());
    assertEquals(false, filter.getValue().getManager());
    // A null enabled criterion lets disabled processes through, which process 2 needs.
    assertNull(filter.getValue().getEnabled());

    // the Categories of all the visible processes are asked in one query
    @SuppressWarnings("unchecked")
    ArgumentCaptor<List<String>> ids = ArgumentCaptor.forClass(List.class);
    // A single getLinkedIds call carries every id, checked by verify's default of exactly one
    // call.
    verify(categoryLinkService).getLinkedIds(eq("process"), ids.capture());
    assertTrue(ids.getValue().contains("1"));
    assertTrue(ids.getValue().contains("2"));
    // one of the many accessible processes
    assertTrue(ids.getValue().contains("101"));
    // the non permitted ones are neither asked nor retrieved
    assertFalse(ids.getValue().contains("3"));
    assertFalse(ids.getValue().contains("4"));
    // 101 = the 99 accessible processes plus processes 1 and 2; the int size is widened to long
    // for assertEquals.
    assertEquals(101L, ids.getValue().size());
  }

  @Test
  public void aUserSeeingNoProcessIsOfferedNoCategory() throws Exception {
    activeUser();
    // An empty rights list must end the lookup before the link service is queried.
    when(processesStorage.findWorkFlowRights(any(ProcessesFilter.class), eq(USER_ID))).thenReturn(List.of());

    assertTrue(service().getCategoryIds(USER_ID).isEmpty());
    verify(categoryLinkService, never()).getLinkedIds(any(String.class), (List<String>) any());
  }

  /**
   * No activeUser() here: with a null identity, the call is refused before any rights query.
   */
  @Test
  public void anInactiveUserIsRefusedTheCategories() {
    // an unknown user
    when(identityManager.getIdentity(USER_ID)).thenReturn(null);

    assertThrows(IllegalAccessException.class, () -> service().getCategoryIds(USER_ID));
    verify(processesStorage, never()).findWorkFlowRights(any(), anyLong());
  }

  /**
   * Process 7 has no Category, so the stub's map simply lacks its key.
   */
  @Test
  public void theCategoriesOfListedProcessesAreReadInOneGo() {
    // a same Category linked to both the processes
    when(categoryLinkService.getLinkedIds("process", List.of("5", "6", "7")))
                                                                              .thenReturn(Map.of("5",
                                                                                                 List.of(31L),
                                                                                                 "6",
                                                                                                 List.of(31L, 32L)));

    // Ids go to the link service as strings, and the keys come back as Long; 7 is absent rather
    // than mapped to an empty list.
    Map<Long, List<Long>> categoryIds = service().getCategoryIds(List.of(5L, 6L, 7L));

    assertEquals(Map.of(5L, List.of(31L), 6L, List.of(31L, 32L)), categoryIds);
    // a no-op when nothing has been found
    assertTrue(service().getCategoryIds(List.of()).isEmpty());
  }

  /**
   * A deletion by a permitted user unlinks every Category and keeps going when one unlink fails.
   */
  @Test
  public void aDeletedProcessLeavesItsCategories() throws Exception {
    // The canDelete flag set on the next line is what allows deletion; the refused test below
    // differs only by lacking it.
    WorkFlow deletable = workFlow(7, true, true, false, true);
    deletable.getAcl().setCanDelete(true);
    // The workflow is read with the user id for the permission check before storage deletes it.
    when(processesStorage.getWorkFlowById(7L, USER_ID)).thenReturn(deletable);
    when(processesStorage.deleteWorkflowById(7L)).thenReturn(new ProcessDeletion(List.of(), List.of()));

    // two Categories refer to the deleted process
    CategoryObject process = new CategoryObject("process", "7", 0L);
    // The linked Category ids are looked up by the same CategoryObject (type process, id 7) later
    // passed to unlink.
    when(categoryLinkService.getLinkedIds(process)).thenReturn(List.of(31L, 32L));
    // unlinking one of them fails : the other one is still unlinked
    doThrow(new IllegalStateException("unavailable")).when(categoryLinkService).unlink(31L, process);

    // The test declares throws Exception, so an IllegalStateException from unlinking 31 reaching
    // here would fail it; it passes only if the service absorbs the failure.
    service().deleteWorkflowById(7L, USER_ID);

    verify(categoryLinkService).unlink(31L, process);
    verify(categoryLinkService).unlink(32L, process);
  }

  /**
   * The overload without a user skips the permission check, so getWorkFlowById and activeUser()
   * are not stubbed.
   */
  @Test
  public void thePlatformDeletionLeavesTheCategoriesToo() {
    when(processesStorage.deleteWorkflowById(7L)).thenReturn(new ProcessDeletion(List.of(), List.of()));
    CategoryObject process = new CategoryObject("process", "7", 0L);
    when(categoryLinkService.getLinkedIds(process)).thenReturn(List.of(31L));

    service().deleteWorkflowById(7L);

    verify(categoryLinkService).unlink(31L, process);
  }

  @Test
  public void aRefusedDeletionLeavesTheCategories() {
    // a process the user may access but not delete
    when(processesStorage.getWorkFlowById(7L, USER_ID)).thenReturn(workFlow(7, true, true, false, false));

    // The refusal must come before any unlink, as the next verify shows.
    assertThrows(IllegalAccessException.class, () -> service().deleteWorkflowById(7L, USER_ID));
    verify(categoryLinkService, never()).unlink(anyLong(), (CategoryObject) any(CategoryObject.class));
  }

  /**
   * Each call builds a new instance, and nulls fill the constructor slots these tests do not stub.
   */
  private ProcessesServiceImpl service() {
    ProcessesServiceImpl service = new ProcessesServiceImpl(processesStorage,
                                                            null,
                                                            identityManager,
                                                            userACL,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            listenerService,
                                                            processTranslationService);
    // The category services are set after construction, so both setters must run before the
    // service is used.
    service.setCategoryLinkService(categoryLinkService);
    service.setCategoryService(categoryService);
    return service;
  }

  private void activeUser() {
    // The remote id john links this social identity to the security identity stubbed below, and
    // its id string must equal USER_ID.
    Identity identity = new Identity("organization", "john");
    identity.setId(String.valueOf(USER_ID));
    identity.setEnable(true);
    when(identityManager.getIdentity(USER_ID)).thenReturn(identity);
    // The security Identity is fully qualified because the imported Identity is the social one.
    when(userACL.getUserIdentity("john")).thenReturn(new org.welvelix.services.security.Identity("john"));
  }

  private static CategoryObject link(String id) {
    // The process type is the only one the service keeps, as the formsList object in the first
    // test shows.
    return new CategoryObject("process", id, 0L);
  }

  private static WorkFlow workFlow(long id, boolean enabled, boolean canAccess, boolean canAddRequest, boolean canEdit) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(id);
    workFlow.setEnabled(enabled);
    ProcessPermission acl = new ProcessPermission();
    acl.setCanAccess(canAccess);
    acl.setCanAddRequest(canAddRequest);
    acl.setCanEdit(canEdit);
    workFlow.setAcl(acl);
    return workFlow;
  }

}
