/*
 * Entry point that passes the command-line arguments on to Stempeluhr.main.
 */
package de.torvito.stempeluhr;

public class Main {
    public static void main(String[] args) { Stempeluhr.main(args); }
}
