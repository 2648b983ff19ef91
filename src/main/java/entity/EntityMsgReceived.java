/*
 * Holds the id of a received message through a plain getter and setter.
 */
package entity;

public class EntityMsgReceived {
 private String receivedMsgId;

 public String getReceivedMsgId() {
	return receivedMsgId;
}

 public void setReceivedMsgId(String receivedMsgId) {
	this.receivedMsgId = receivedMsgId;
}
}
