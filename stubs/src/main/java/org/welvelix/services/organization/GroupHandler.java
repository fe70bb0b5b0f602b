// Stand-in for the platform's handler of the organization's groups.
package org.welvelix.services.organization;

public interface GroupHandler {
}
