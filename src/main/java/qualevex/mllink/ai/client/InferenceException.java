/*
 * Unchecked error that carries an ExceptionCode along with the message. A null code in either
 * constructor becomes AI_FAILED, so getCode does not return null.
 */
package qualevex.mllink.ai.client;

import qualevex.mllink.ai.common.ExceptionCode;

/**
 * 추론 실행 중 발생한 오류.
 */
public class InferenceException extends RuntimeException {

    private final ExceptionCode code;

    public InferenceException(ExceptionCode code, String message) {
        super(message);
        this.code = code != null ? code : ExceptionCode.AI_FAILED;
    }

    public InferenceException(ExceptionCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code != null ? code : ExceptionCode.AI_FAILED;
    }

    public ExceptionCode getCode() {
        return code;
    }
}
