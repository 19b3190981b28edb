package test;

/** An exception of the test service, sent by CalcExceptionSerializer. */
public class CalcException extends Exception {
    public CalcException(String message) {
        super(message);
    }
}
