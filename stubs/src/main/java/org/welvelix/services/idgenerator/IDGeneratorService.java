// Stand-in for the platform's id generator: only its type is named here.
package org.welvelix.services.idgenerator;

public interface IDGeneratorService {
}
