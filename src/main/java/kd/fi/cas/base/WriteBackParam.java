/*
 * Serializable request parameter holding a single write-back operation as text, read and written
 * through the operate accessors.
 */
package kd.fi.cas.base;

import java.io.Serializable;

/**
 * 反写请求参数：反写操作（WriteBackOperateEnum 的值）。
 */
public class WriteBackParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String operate;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
