/*
 * Unchecked exception that carries an error code and the HTTP status to answer with. The
 * two-argument constructor sets the status to 400 Bad Request.
 */
package qualevex.mllink.ai.common;

import org.springframework.http.HttpStatus;

public class ApiException extends RuntimeException
{
    private final ExceptionCode code;
    private final HttpStatus status;

    public ApiException(ExceptionCode code, String message)
    {
        this(code, message, HttpStatus.BAD_REQUEST);
    }

    public ApiException(ExceptionCode code, String message, HttpStatus status)
    {
        // The message goes to RuntimeException, so getMessage returns it.
        super(message);
        this.code = code;
        this.status = status;
    }

    public ExceptionCode getCode()
    {
        return code;
    }

    public HttpStatus getStatus()
    {
        return status;
    }
}
