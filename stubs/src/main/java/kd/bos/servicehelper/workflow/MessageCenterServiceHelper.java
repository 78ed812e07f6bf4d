// Stands in for the host platform: the message center. Sent messages are recorded; each message
// type has one notify channel, named after the type.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.stub.StandIn;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    static {
        StandIn.onReset(SENT::clear);
    }

    public static String getChannelsOfMsgType(String msgType) {
        return msgType;
    }

    public static void sendMessage(MessageInfo message) {
        SENT.add(message);
    }

    /** Stand-in only: the messages sent so far, oldest first. */
    public static List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}
