// Stand-in for the platform's marker of a method that runs in a container transaction (atomic: all or nothing).
package io.meeds.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContainerTransactional {

  boolean atomic() default false;
}
