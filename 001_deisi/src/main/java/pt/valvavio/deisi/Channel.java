/*
 * Declares a package-private enum whose only two constants are STDIN and STDOUT.
 */
package pt.valvavio.deisi;

enum Channel {
    STDIN,
    STDOUT;
}
