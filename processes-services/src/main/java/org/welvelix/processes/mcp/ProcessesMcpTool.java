/*
 * Answers an assistant's tool calls about processes and work requests on behalf of a named user.
 * call resolves the username to an identity and its numeric id, then dispatches on the tool name
 * to a helper that reads or writes through ProcessesService. Each helper turns a WorkFlow or Work
 * into an ordered map. Listings fetch one row beyond LIMIT so that listing can tell whether more
 * exist. Submitting creates nothing while the process still has documents to fill, and answers a
 * link to the Process app instead.
 */
package org.welvelix.processes.mcp;

import io.meeds.mcp.server.plugin.McpTool;

import java.time.LocalDate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.processes.Utils.RequestFormValues;
import org.welvelix.processes.Utils.RequestTitle;
import org.welvelix.processes.model.ProcessesFilter;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFilter;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.processes.util.RequestState;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Carries out the assistant's processes tools, declared in {@code ai-tool-definitions.json}, for a user through the
 * processes service. A listing answers at most {@link #LIMIT} items with their {@code count} and {@code has_more}.
 */
@Service
@Profile("mcp-server")
public class ProcessesMcpTool implements McpTool {

  /**
   * Largest number of items in one listing. The service is asked for LIMIT + 1 rows, so a 51st
   * row, when present, sets has_more without being returned.
   */
  public static final int    LIMIT           = 50;

  /** The Process app, where a request with documents to fill is submitted. */
  public static final String PROCESS_APP_URL = "/portal/processes";

  private final ProcessesService processesService;

  private final IdentityManager  identityManager;

  public ProcessesMcpTool(ProcessesService processesService, IdentityManager identityManager) {
    this.processesService = processesService;
    this.identityManager = identityManager;
  }

  @Override
  public Object call(String toolName, Map<String, Object> arguments, String username) throws Exception {
    // The identity is created for the name when absent. A null result is still rejected before its
    // id is parsed as a long, and that parse needs the id to be numeric text.
    Identity user = identityManager.getOrCreateUserIdentity(username);
    if (user == null) {
      throw new IllegalArgumentException("Unknown user " + username);
    }
    long userId = Long.parseLong(user.getId());
    // The helpers read their ids through id, so a missing request_id or process_id fails with
    // IllegalArgumentException before the service is called. space_id is optional and passed on as
    // null, and an unknown tool name is rejected.
    return switch (toolName) {
    case "list_processes" -> listProcesses(userId, id(arguments, "space_id", false));
    case "get_request_details" -> requestDetails(userId, id(arguments, "request_id", true));
    case "submit_work_request" -> submit(user, arguments);
    // The service cancels the request for the calling user, and the request it returns is answered
    // in the same short form as a listing item.
    case "cancel_work_request" -> item(processesService.cancelWork(id(arguments, "request_id", true), userId));
    case "get_my_requests" -> myRequests(userId, arguments.get("pending"), arguments.get("status"));
    case "get_pending_approvals" -> listing("requests", processesService.getPendingApprovals(userId, 0, LIMIT + 1),
                                            this::approval);
    default -> throw new IllegalArgumentException("Unknown tool " + toolName);
    };
  }

  private Map<String, Object> listProcesses(long userId, Long spaceId) throws IllegalAccessException {
    ProcessesFilter filter = new ProcessesFilter();
    filter.setEnabled(true);
    filter.setSpaceId(spaceId);
    // Only enabled processes are listed, each as its id, title and summary.
    return listing("processes", processesService.getWorkFlows(filter, 0, LIMIT + 1, userId), process -> {
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("id", process.getId());
      item.put("title", process.getTitle());
      item.put("summary", process.getSummary());
      return item;
    });
  }

  private Map<String, Object> requestDetails(long userId, long requestId) throws ObjectNotFoundException {
    Work work = processesService.getWorkById(requestId);
    // A request created by another user gets exactly the same not-found answer as an id that does
    // not exist.
    if (work == null || work.getCreatorId() != userId) {
      throw new ObjectNotFoundException("No request " + requestId + " of the user");
    }
    Map<String, Object> details = item(work);
    details.put("description", work.getDescription());
    // A request without a process gives a null process title rather than failing.
    details.put("process", work.getWorkFlow() == null ? null : work.getWorkFlow().getTitle());
    details.put("modified_date", date(work.getModifiedDate()));
    return details;
  }

  private Map<String, Object> submit(Identity user, Map<String, Object> arguments) throws Exception {
    long userId = Long.parseLong(user.getId());
    long processId = id(arguments, "process_id", true);
    WorkFlow process = processesService.getWorkFlow(processId, userId);
    if (process == null) {
      throw new ObjectNotFoundException("No process " + processId);
    }
    // When the process has documents to fill, nothing is created: the answer carries an error key
    // and a link that preselects the process, e.g. /portal/processes?processId=7.
    if (!processesService.getDocumentsToFill(processId, userId).isEmpty()) {
      Map<String, Object> answer = new LinkedHashMap<>();
      answer.put("error", "processes.request.documentToFill");
      answer.put("requestUrl", PROCESS_APP_URL + "?processId=" + processId);
      return answer;
    }
    Work request = new Work();
    request.setWorkFlowId(processId);
    // The requester named in the title is the profile's full name, or the remote id when the
    // identity has no profile.
    String requester = user.getProfile() == null ? user.getRemoteId() : user.getProfile().getFullName();
    request.setTitle(RequestTitle.of(process.getTitle(), LocalDate.now(), requester, text(arguments, "title")));
    request.setDescription(text(arguments, "description"));
    if (arguments.get("form_values") != null) {
      request.setFormValues(RequestFormValues.fromObject(arguments.get("form_values")));
    }
    return item(processesService.createWork(request, userId));
  }

  private Map<String, Object> myRequests(long userId, Object pending, Object status) throws Exception {
    WorkFilter filter = new WorkFilter();
    // pending true asks for uncompleted requests and false for completed ones. An absent value
    // leaves the filter unset, and a value that is not a Boolean raises ClassCastException.
    filter.setCompleted(pending == null ? null : !(Boolean) pending);
    filter.setStatus((String) status);
    return listing("requests", processesService.getWorks(userId, filter, 0, LIMIT + 1), ProcessesMcpTool::item);
  }

  private Map<String, Object> approval(Work work) {
    // The submitter's full name is preferred; without an identity or a profile, the request's
    // createdBy value is shown.
    Identity submitter = identityManager.getIdentity(work.getCreatorId());
    Map<String, Object> item = item(work);
    item.put("submitter", submitter == null || submitter.getProfile() == null ? work.getCreatedBy()
                                                                                : submitter.getProfile().getFullName());
    return item;
  }

  private static <T> Map<String, Object> listing(String key, List<T> found, Function<T, Map<String, Object>> item) {
    // Example: 51 found rows give 50 items, count 50 and has_more true; 50 found rows give 50
    // items and has_more false; an empty result gives count 0.
    List<Map<String, Object>> items = found.stream().limit(LIMIT).map(item).toList();
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put(key, items);
    answer.put("count", items.size());
    answer.put("has_more", found.size() > LIMIT);
    return answer;
  }

  private static Map<String, Object> item(Work work) {
    Map<String, Object> item = new LinkedHashMap<>();
    item.put("id", work.getId());
    item.put("title", work.getTitle());
    // Dates are written as ISO-8601 UTC instants through Date.toInstant, and a null date stays
    // null.
    item.put("created_date", date(work.getCreatedDate()));
    item.put("status", work.getStatus());
    // A cancel mark on an open request is no cancellation: the flags say pending, canceled or decided as RequestState.
    item.put("completed", RequestState.isFinished(work));
    item.put("canceled", RequestState.isCanceled(work));
    return item;
  }

  private static String date(Date date) {
    return date == null ? null : date.toInstant().toString();
  }

  /** An id argument, a number or a text of digits; null when absent and not required. */
  private static Long id(Map<String, Object> arguments, String name, boolean required) {
    Object value = arguments.get(name);
    // A null value for a required argument falls through to the exception below.
    if (value == null && !required) {
      return null;
    }
    // Numbers are narrowed with longValue, so 3.9 becomes 3.
    if (value instanceof Number number) {
      return number.longValue();
    }
    // Only plain digit strings are accepted, so "-5" and "12a" are rejected. A digit string beyond
    // the long range makes Long.valueOf throw NumberFormatException.
    if (value instanceof String text && StringUtils.isNumeric(text)) {
      return Long.valueOf(text);
    }
    throw new IllegalArgumentException("The argument " + name + " must be an id");
  }

  private static String text(Map<String, Object> arguments, String name) {
    Object value = arguments.get(name);
    // Any non-null value becomes text through toString, so the number 42 becomes "42".
    return value == null ? null : value.toString();
  }
}
