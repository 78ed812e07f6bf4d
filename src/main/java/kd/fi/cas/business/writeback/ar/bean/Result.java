/*
 * Carries a check outcome as a code and a message; the no-argument form keeps the passing code "0"
 * and a null message.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;

/**
 * 校验结果：code "0" 通过，"1" 不通过（msg 为原因）。
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code = "0";
    private String msg;

    public Result() {
    }

    public Result(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
