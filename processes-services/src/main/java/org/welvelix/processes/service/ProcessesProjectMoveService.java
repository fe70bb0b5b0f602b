package org.welvelix.processes.service;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.constant.TaskMoveResult;
import org.welvelix.processes.model.ProjectMovePass;
import org.welvelix.processes.model.ProjectMoveState;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.security.ConversationState;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.ProjectService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

/**
 * Moves the request tasks of a process to the process's project in the background, once its project changed. A pass
 * claims the move for a lease, moves each request as the user who asked for the move, then schedules a verification
 * pass, a retry with a doubling delay after a failure, or ends the move when nothing is left outside the project. A
 * later move request (a new move sequence number) stops a pass. The passes run one at a time on the move thread,
 * handed over by the project change event and by a periodic sweep of the due moves.
 */
public class ProcessesProjectMoveService {

  private static final Log          LOG          = ExoLogger.getLogger(ProcessesProjectMoveService.class);

  private static final long         SWEEP_SECONDS = 60;

  /** Passes in a row that a later save of the same project may ask for. */
  private static final int          MAX_RUNS     = 5;

  /** Doublings of the retry delay beyond which it stays at its maximum. */
  private static final int          MAX_EXPONENT = 30;

  private final ProcessesStorage    processesStorage;

  private final ProjectService      projectService;

  private final UserACL             userACL;

  private final long                leaseSeconds;

  private final long                retryInitialDelaySeconds;

  private final long                retryMaxDelaySeconds;

  private final long                verifyDelaySeconds;

  /** Wall time in ms, for every stored move time. */
  private LongSupplier              clock        = System::currentTimeMillis;

  /** Elapsed time in ms, for the lease renewals. */
  private LongSupplier              elapsedClock = () -> System.nanoTime() / 1_000_000;

  private volatile ScheduledExecutorService executor;

  private volatile ScheduledFuture<?>       sweepTask;

  public ProcessesProjectMoveService(ProcessesStorage processesStorage,
                                     ProjectService projectService,
                                     UserACL userACL,
                                     InitParams params) {
    this.processesStorage = processesStorage;
    this.projectService = projectService;
    this.userACL = userACL;
    this.leaseSeconds = seconds(params, "leaseSeconds", 600);
    this.retryInitialDelaySeconds = seconds(params, "retryInitialDelaySeconds", 60);
    this.retryMaxDelaySeconds = seconds(params, "retryMaxDelaySeconds", 3600);
    this.verifyDelaySeconds = seconds(params, "verifyDelaySeconds", 600);
  }

  /** @param now wall time in ms; @param elapsed a monotonic time in ms */
  public void setClocks(LongSupplier now, LongSupplier elapsed) {
    this.clock = now;
    this.elapsedClock = elapsed;
  }

  /** Starts the move thread and its periodic sweep. */
  @PostConstruct
  public synchronized void start() {
    if (executor != null) {
      return;
    }
    executor = Executors.newSingleThreadScheduledExecutor(task -> {
      Thread thread = new Thread(task, "processes-project-move");
      thread.setDaemon(true);
      return thread;
    });
    sweepTask = executor.scheduleWithFixedDelay(this::sweep, SWEEP_SECONDS, SWEEP_SECONDS, TimeUnit.SECONDS);
  }

  /** Stops the move thread; the moves it did not run stay pending for the next start. */
  @PreDestroy
  public void stop() {
    ScheduledExecutorService stopping;
    synchronized (this) {
      stopping = executor;
      executor = null;
      if (stopping == null) {
        return;
      }
      sweepTask.cancel(false);
    }
    stopping.shutdownNow();
    try {
      stopping.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public boolean isSweepScheduled() {
    return sweepTask != null && !sweepTask.isDone();
  }

  /** Hands a pass over the move of the process to the move thread; dropped while the thread is not running. */
  public void submitMove(long workFlowId) {
    ScheduledExecutorService running = executor;
    if (running == null) {
      LOG.debug("The move thread is not running: the move of process {} waits for its start", workFlowId);
      return;
    }
    try {
      running.execute(() -> runMove(workFlowId));
    } catch (RejectedExecutionException e) {
      LOG.debug("The move thread is stopping: the move of process {} waits for its next start", workFlowId);
    }
  }

  /** Hands the due moves over to the move thread. */
  public void sweep() {
    RequestLifeCycle.begin(ExoContainerContext.getCurrentContainer());
    try {
      getDueMoves().forEach(this::submitMove);
    } catch (RuntimeException e) {
      LOG.warn("The due project moves couldn't be read", e);
    } finally {
      RequestLifeCycle.end();
    }
  }

  /** @return the processes whose move is due now and held by no live claim */
  public List<Long> getDueMoves() {
    return processesStorage.findDueProjectMoves(clock.getAsLong());
  }

  /** Runs a pass over the move of the process, on the caller's thread, when it is due and not claimed; never throws. */
  public void runMove(long workFlowId) {
    RequestLifeCycle.begin(ExoContainerContext.getCurrentContainer());
    try {
      int run = 1;
      while (pass(workFlowId) && run++ < MAX_RUNS) {
        LOG.debug("A save of process {} during the pass asks for another one", workFlowId);
      }
    } catch (RuntimeException e) {
      LOG.warn("The move of the requests of process {} failed and stays pending", workFlowId, e);
    } finally {
      RequestLifeCycle.end();
    }
  }

  /** The delay before the given attempt: the initial one doubled at each attempt, at most the maximum. */
  long retryDelaySeconds(int attempts) {
    int exponent = Math.min(Math.max(attempts - 1, 0), MAX_EXPONENT);
    return Math.min(retryMaxDelaySeconds, retryInitialDelaySeconds * (1L << exponent));
  }

  /**
   * One pass under a claim of the move.
   *
   * @return whether a later move request to the same project voided the pass, which then runs again
   */
  private boolean pass(long workFlowId) {
    String owner = UUID.randomUUID().toString();
    long now = clock.getAsLong();
    if (!processesStorage.claimProjectMove(workFlowId, owner, now, now + leaseSeconds * 1000)) {
      return false;
    }
    ConversationState previous = ConversationState.getCurrent();
    try {
      ProjectMoveState state = processesStorage.getProjectMoveState(workFlowId);
      try {
        projectService.getProject(state.projectId());
      } catch (EntityNotFoundException e) {
        LOG.warn("The project {} of process {} no longer exists: its requests are not moved", state.projectId(), workFlowId);
        processesStorage.scheduleProjectMove(workFlowId, state.seq(), owner, state.attempts(), null);
        return false;
      }
      ConversationState.setCurrent(new ConversationState(userACL.getUserIdentity(state.requestedBy())));
      ProjectMovePass pass = moveRequests(workFlowId, state, owner);
      if (pass != null && endPass(workFlowId, state, owner, pass)) {
        return false;
      }
      ProjectMoveState current = processesStorage.getProjectMoveState(workFlowId);
      return current != null && current.projectId() == state.projectId();
    } finally {
      ConversationState.setCurrent(previous);
      processesStorage.releaseProjectMove(workFlowId, owner);
    }
  }

  /** @return the moves and failures, or null when a later move request or the loss of the claim stopped the pass */
  private ProjectMovePass moveRequests(long workFlowId, ProjectMoveState state, String owner) {
    ProjectMovePass pass = new ProjectMovePass();
    pass.setLastRenewal(elapsedClock.getAsLong());
    for (long taskId : processesStorage.getRequestRecordIds(workFlowId)) {
      if (!holdsMove(workFlowId, state, owner, pass)) {
        return null;
      }
      try {
        if (processesStorage.moveRequestTask(taskId, state.projectId()) == TaskMoveResult.MOVED) {
          pass.countMoved();
        }
      } catch (RuntimeException e) {
        LOG.debug("The request {} of process {} couldn't be moved", taskId, workFlowId, e);
        pass.countFailed(taskId);
      }
    }
    return pass;
  }

  /** Whether no later move was requested, the claim renewed once half of its lease went by. */
  private boolean holdsMove(long workFlowId, ProjectMoveState state, String owner, ProjectMovePass pass) {
    ProjectMoveState current = processesStorage.getProjectMoveState(workFlowId);
    if (current == null || current.seq() != state.seq()) {
      return false;
    }
    long elapsed = elapsedClock.getAsLong();
    if (elapsed - pass.getLastRenewal() < leaseSeconds * 500) {
      return true;
    }
    pass.setLastRenewal(elapsed);
    return processesStorage.renewProjectMove(workFlowId, owner, clock.getAsLong() + leaseSeconds * 1000);
  }

  /**
   * Schedules a retry after a failure, a verification after a move or while requests are left outside the project,
   * else ends the move.
   *
   * @return false when a later move request or the loss of the claim voided the pass
   */
  private boolean endPass(long workFlowId, ProjectMoveState state, String owner, ProjectMovePass pass) {
    int left = processesStorage.countRequestsOutsideProject(workFlowId, state.projectId());
    long now = clock.getAsLong();
    if (pass.getFailed() > 0) {
      int attempts = state.attempts() + 1;
      long delay = retryDelaySeconds(attempts);
      LOG.warn("{} requests of process {} couldn't be moved to project {} (tasks {}), attempt {} again in {} s",
               pass.getFailed(),
               workFlowId,
               state.projectId(),
               pass.getFailedIds(),
               attempts,
               delay);
      return processesStorage.scheduleProjectMove(workFlowId, state.seq(), owner, attempts, now + delay * 1000);
    }
    if (pass.getMoved() > 0 || left > 0) {
      LOG.info("{} requests of process {} moved to project {}, {} left", pass.getMoved(), workFlowId, state.projectId(), left);
      return processesStorage.scheduleProjectMove(workFlowId, state.seq(), owner, 0, now + verifyDelaySeconds * 1000);
    }
    return processesStorage.endProjectMove(workFlowId, state.seq(), owner);
  }

  private static long seconds(InitParams params, String name, long defaultValue) {
    ValueParam param = params == null ? null : params.getValueParam(name);
    String value = param == null ? null : param.getValue();
    return value == null || value.isBlank() ? defaultValue : Long.parseLong(value.trim());
  }
}
