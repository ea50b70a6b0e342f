package app.consent;

/**
 * Holds the error code and message handed to ConsentForm.LoadCallback.
 */
public class FormError {

    private final int code;
    private final String message;

    public FormError(int errorCode, String errorMessage) {
        this.code = errorCode;
        this.message = errorMessage;
    }

  /** Returns the error code. */
  public int getCode() {
    return code;
  }

  /** Returns the error message. */
  public String getMessage() {
    return message;
  }
}
