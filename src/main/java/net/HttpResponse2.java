package net;

/**
 * The answer of one HTTP request: status code, reason phrase, status line and body text.
 */
public class HttpResponse2 {
    public final int code;
    public final String message;
    public final String status;
    public final String body;

    public HttpResponse2(int code, String message, String status, String body) {
        this.code = code;
        this.message = message;
        this.status = status;
        this.body = body;
    }

    @Override
    public String toString() {
        return "HttpResponse2{code=" + code + ", message=" + message + ", body=" + body + "}";
    }
}
