/* Stand-in for the platform's logger (not its code): writes errors to standard error. */
package kd.bos.logging;

import java.util.Arrays;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(Object message) {
        System.err.println("ERROR " + name + " " + message);
    }

    public void error(String message, Object... args) {
        System.err.println("ERROR " + name + " " + message + " " + Arrays.toString(args));
    }
}
