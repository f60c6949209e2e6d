// Stand-in for the framework's console writer, which no registry serves: it prints to standard
// output.
package com.adventnet.mfw;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
