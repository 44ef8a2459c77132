/*
 * Checked exception carrying an optional message.
 */
package fi.dallatra.ape.comm;

public class ApplicationException extends Exception {

    public ApplicationException()
    {}

    public ApplicationException(String message)
    {
        super(message);
    }
}
