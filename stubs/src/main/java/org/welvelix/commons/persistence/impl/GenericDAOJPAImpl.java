// Stand-in for the platform's JPA DAO base: CRUD of one entity type on the current thread's entity manager.
package org.welvelix.commons.persistence.impl;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.function.Function;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaQuery;

public class GenericDAOJPAImpl<E, I> {

  private final Class<E> entityClass;

  @SuppressWarnings("unchecked")
  protected GenericDAOJPAImpl() {
    Class<?> type = getClass();
    while (type.getSuperclass() != GenericDAOJPAImpl.class) {
      type = type.getSuperclass();
    }
    entityClass = (Class<E>) ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
  }

  /** Taken per call: the entity manager of the current thread. */
  protected EntityManager getEntityManager() {
    return EntityManagerHolder.get();
  }

  public E find(I id) {
    return getEntityManager().find(entityClass, id);
  }

  public List<E> findAll() {
    EntityManager entityManager = getEntityManager();
    CriteriaQuery<E> query = entityManager.getCriteriaBuilder().createQuery(entityClass);
    return entityManager.createQuery(query.select(query.from(entityClass))).getResultList();
  }

  public E create(E entity) {
    return write(entityManager -> {
      entityManager.persist(entity);
      return entity;
    });
  }

  public void createAll(List<E> entities) {
    write(entityManager -> {
      entities.forEach(entityManager::persist);
      return null;
    });
  }

  public E update(E entity) {
    return write(entityManager -> entityManager.merge(entity));
  }

  public void delete(E entity) {
    write(entityManager -> {
      entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
      return null;
    });
  }

  /** Runs a write in the caller's transaction when one is active, else in its own committed one. */
  protected <T> T write(Function<EntityManager, T> work) {
    return EntityManagerService.inTransaction(getEntityManager(), work);
  }
}
