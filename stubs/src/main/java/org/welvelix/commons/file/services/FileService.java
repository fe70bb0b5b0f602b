// Stand-in for the platform's file store: a type only, which the storage is handed and never calls.
package org.welvelix.commons.file.services;

public class FileService {
}
