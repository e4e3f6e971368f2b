/*
 * Turns exceptions thrown by controllers under qualevex.mllink.ai into a ResponseEnvelope failure
 * with an error code and a message. Specific handlers cover domain errors, bean validation and
 * oversized uploads. Anything else falls through to a 500 catch-all.
 */
package qualevex.mllink.ai.common;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

@RestControllerAdvice(basePackages = "qualevex.mllink.ai")
public class GlobalExceptionHandler
{
    /**
     * ApiException supplies its own HTTP status and code, for example JOB_NOT_FOUND with 404 from
     * JobManager.getStatus.
     */
    @ExceptionHandler(ApiException.class)
    public ResponseEntity<ResponseEnvelope<Void>> handleApi(ApiException ex)
    {
        return ResponseEntity.status(ex.getStatus())
            .body(ResponseEnvelope.fail(ex.getCode().getCode(), ex.getMessage()));
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ResponseEnvelope<Void>> handleValidation(MethodArgumentNotValidException ex)
    {
        // Only the first field error is reported, as in "imageId: must not be blank"; other
        // violations are dropped from the message.
        FieldError fe = ex.getBindingResult().getFieldError();
        String msg = fe != null ? fe.getField() + ": " + fe.getDefaultMessage() : "Validation failed";
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
            .body(ResponseEnvelope.fail(ExceptionCode.BAD_REQUEST.getCode(), msg));
    }

    /**
     * An upload over the configured multipart limit is reported as INVALID_IMAGE with status 400
     * rather than as a server error.
     */
    @ExceptionHandler(MaxUploadSizeExceededException.class)
    public ResponseEntity<ResponseEnvelope<Void>> handleMaxSize(MaxUploadSizeExceededException ex)
    {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
            .body(ResponseEnvelope.fail(ExceptionCode.INVALID_IMAGE.getCode(), "File too large"));
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ResponseEnvelope<Void>> handleOther(Exception ex)
    {
        // Prints the stack trace to standard error, then returns the exception's own message, or
        // "Internal error" when that message is null.
        ex.printStackTrace();

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(ResponseEnvelope.fail(
                        ExceptionCode.INTERNAL_ERROR.getCode(),
                        ex.getMessage() == null ? "Internal error" : ex.getMessage()
                ));
    }

}
