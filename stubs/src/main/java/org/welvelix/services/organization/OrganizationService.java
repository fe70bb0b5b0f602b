// Stand-in for the platform's organization service: users, groups and memberships.
package org.welvelix.services.organization;

public interface OrganizationService {

  GroupHandler getGroupHandler();
}
