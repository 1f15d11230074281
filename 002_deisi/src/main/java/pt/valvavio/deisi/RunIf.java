package pt.valvavio.deisi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  Marks a method with the values under which it is meant to run.
 **/
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface RunIf {

  // Named value so callers can write @RunIf("x") or @RunIf({"x", "y"}) directly.
  String[] value();

}
