// Stands in for the host platform: a message for the message center.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {

    private String title;
    private String content;
    private String tplScene;
    private List<Long> userIds;
    private String type;
    private String entityNumber;
    private Long bizDataId;
    private String notifyType;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }
}
