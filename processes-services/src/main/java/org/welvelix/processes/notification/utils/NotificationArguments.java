/*
 * Declares the typed keys shared by the request plugins and the template providers. The plugins
 * copy every key in ALL that has a value in the context into the notification's owner parameters,
 * and the providers read the values back by the same key string. Every value is a string, so ids
 * are stored as text and parsed by the code that reads them.
 */
package org.welvelix.processes.notification.utils;

import java.util.List;

import org.welvelix.commons.api.notification.model.ArgumentLiteral;

/** The arguments of the request notifications, kept as the notifications' owner parameters. */
public final class NotificationArguments {

  /**
   * Must be set, along with PROJECT_ID, for the base plugin's isValid to accept a context.
   */
  public static final ArgumentLiteral<String>       REQUEST_ID             = new ArgumentLiteral<>(String.class, "requestId");

  public static final ArgumentLiteral<String>       REQUEST_TITLE          = new ArgumentLiteral<>(String.class, "requestTitle");

  public static final ArgumentLiteral<String>       REQUEST_DESCRIPTION    = new ArgumentLiteral<>(String.class,
                                                                                                 "requestDescription");

  /**
   * Username of the request's creator. It is the actor of creation and cancellation notifications
   * and is left out of their receivers. Comment notifications put it first among their receivers
   * unless the creator wrote the comment.
   */
  public static final ArgumentLiteral<String>       REQUEST_CREATOR        = new ArgumentLiteral<>(String.class, "requestCreator");

  /**
   * Relative link to the request, made absolute by absoluteUrl before it goes into a mail or a
   * push.
   */
  public static final ArgumentLiteral<String>       REQUEST_URL            = new ArgumentLiteral<>(String.class, "requestUrl");

  /** The title of the request's process, else of its project. */
  public static final ArgumentLiteral<String>       REQUEST_PROCESS        = new ArgumentLiteral<>(String.class, "requestProcess");

  /** The id of the request's process, unset when there is none. */
  public static final ArgumentLiteral<String>       WORKFLOW_ID            = new ArgumentLiteral<>(String.class, "workflowId");

  public static final ArgumentLiteral<String>       PROCESS_URL            = new ArgumentLiteral<>(String.class, "processUrl");

  /**
   * Numeric text, parsed as a long to find the project's process when WORKFLOW_ID does not name a
   * readable one.
   */
  public static final ArgumentLiteral<String>       PROJECT_ID             = new ArgumentLiteral<>(String.class, "projectId");

  /**
   * Rich text of the comment, quoted in mails once its mention links are absolute and its inline
   * colours are removed.
   */
  public static final ArgumentLiteral<String>       REQUEST_COMMENT        = new ArgumentLiteral<>(String.class, "requestComment");

  /**
   * Username of the comment's writer, the actor of comment notifications.
   */
  public static final ArgumentLiteral<String>       REQUEST_COMMENT_AUTHOR = new ArgumentLiteral<>(String.class,
                                                                                                 "requestCommentAuthor");

  public static final ArgumentLiteral<String>       REQUEST_COMMENT_URL    = new ArgumentLiteral<>(String.class,
                                                                                                 "requestCommentUrl");

  /** Every argument, copied from a listener's context into its notification. */
  public static final List<ArgumentLiteral<String>> ALL                    = List.of(REQUEST_ID,
                                                                                     REQUEST_TITLE,
                                                                                     REQUEST_DESCRIPTION,
                                                                                     REQUEST_CREATOR,
                                                                                     REQUEST_URL,
                                                                                     REQUEST_PROCESS,
                                                                                     WORKFLOW_ID,
                                                                                     PROCESS_URL,
                                                                                     PROJECT_ID,
                                                                                     REQUEST_COMMENT,
                                                                                     REQUEST_COMMENT_AUTHOR,
                                                                                     REQUEST_COMMENT_URL);

  private NotificationArguments() {
  }
}
