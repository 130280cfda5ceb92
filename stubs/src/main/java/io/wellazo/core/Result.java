// Stand-in for the maker's separate core library (io.wellazo.core), which no registry serves.
package io.wellazo.core;

/**
 * 统一返回结果
 */
public class Result {

    private int code;

    private String msg;

    public static Result error(int code, String msg) {
        Result result = new Result();
        result.code = code;
        result.msg = msg;
        return result;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
