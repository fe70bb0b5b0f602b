// Stand-in for the platform's file store, in memory.
package org.welvelix.commons.file.services;

public class FileService {
}
