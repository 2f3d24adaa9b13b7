/*
 * Plain holder for one chat message: five strings, each with a getter and a setter, that the
 * five-argument constructor sets in the order id, message, sender, senderUID, date; nothing is
 * checked, so any field may be null.
 */
package garralin.dexian.secretdevltd.com.garralin;

/**
 * One message of the global chat, stored under GLOBALCHATROOM and filled from the database by
 * getValue(ChatMessage.class).
 */
public class ChatMessage {
    private String id;
    private String message;
    private String sender;
    private String senderUID;
    private String date;

    /**
     * The database mapper needs this no-argument constructor and then fills the fields through the
     * setters.
     */
    public ChatMessage() { }

    /**
     * The chat tests pass a numeric id string, the text, a sender name, a UID and a date such as
     * "UTC Time: 1", in this order.
     */
    public ChatMessage(String id, String message, String sender, String senderUID, String date) {
        this.id = id;
        this.message = message;
        this.sender = sender;
        this.senderUID = senderUID;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderUID() {
        return senderUID;
    }

    public void setSenderUID(String senderUID) {
        this.senderUID = senderUID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
