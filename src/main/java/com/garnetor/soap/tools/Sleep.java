package com.garnetor.soap.tools;

/**
 * Sleeps for the specified number of seconds and exits. Provided
 * as convenient replacement of UNIX sleep command in shell scripts.
 */
public class Sleep {
    /**
     * Sleeps for the number of seconds given as the first argument.
     */
    public static void main(String[] args) {
        // Missing arguments print usage without a non-zero exit status.
        if (args.length < 1)
            System.err.println(
                "Usage: java com.garnetor.soap.tools.Sleep time-in-sec");
        else {
            try {
                int time = Integer.parseInt(args[0]);
                // The argument is in seconds; "5" sleeps 5000 ms.
                Thread.sleep(time * 1000L);
            } catch (InterruptedException e) {
            } catch (NumberFormatException e) {
                // Non-numeric input is reported and the program exits without sleeping.
                System.err.println("Unparseable time: " + args[0]);
            }
        }
    }
}
