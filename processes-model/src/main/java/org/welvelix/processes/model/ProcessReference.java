package org.welvelix.processes.model;

/** The id and title of a process. */
public record ProcessReference(long id, String title) {
}
