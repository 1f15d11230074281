/*
 * Checks that RunIf values on a method can be read back by reflection while the program runs,
 * which needs runtime retention.
 */
package pt.valvavio.deisi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class RunIfTest {

  @RunIf({"x", "y"})
  void marked() {
  }

  @Test
  void valuesAreReadBackAtRunTime() throws Exception {
    RunIf runIf = RunIfTest.class.getDeclaredMethod("marked").getAnnotation(RunIf.class);
    assertArrayEquals(new String[] {"x", "y"}, runIf.value());
  }
}
