/*
 * Declares a public interface with one parameterless method that returns a String.
 */
package pt.valvavio.deisi;

public interface ContextMessageBuilder {
    String buildContextMessage();
}
