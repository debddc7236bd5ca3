// Stand-in for a library's failed-operation exception.
package errors;

public class OperationException extends Exception {
    public OperationException(String message) {
        super(message);
    }
}
