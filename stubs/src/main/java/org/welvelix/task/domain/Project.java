// Stand-in for the task add-on's project entity.
package org.welvelix.task.domain;

import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;
import lombok.Data;

@Data
@Entity
@Table(name = "TASK_PROJECTS")
public class Project {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "PROJECT_ID")
  private Long        id;

  @Column(name = "NAME")
  private String      name;

  @Column(name = "DESCRIPTION")
  private String      description;

  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "TASK_PROJECT_MANAGERS", joinColumns = @JoinColumn(name = "PROJECT_ID"))
  @Column(name = "MANAGER")
  private Set<String> manager     = new HashSet<>();

  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "TASK_PROJECT_PARTICIPATORS", joinColumns = @JoinColumn(name = "PROJECT_ID"))
  @Column(name = "PARTICIPATOR")
  private Set<String> participator = new HashSet<>();
}
