/*
 * Mutable TelolibMessage built by chained setters, each returning this, as in new
 * TelolibMessageImpl().setType(type).setCode(code).setMessage(text). Fields the caller never sets
 * keep their defaults: empty text, UNDEFINED type, code -1 and no JSON.
 */
package de.syralio.assist.io.ServiceListeners;

import org.json.JSONObject;

public class TelolibMessageImpl implements TelolibMessage{
    private String msg;
    private MessageType messageType;
    private int code;
    private JSONObject jsonObject;

    public TelolibMessageImpl(){
        this.msg= "";
        this.messageType = MessageType.UNDEFINED;
        this.code = -1;
        this.jsonObject = null;
    }

    /**
     * Returns the interface type, so a chain that ends with this call can no longer reach the
     * other setters.
     */
    public TelolibMessage set(MessageType messageType, int code){
        this.messageType = messageType;
        this.code = code;

        return this;
    }


    public TelolibMessageImpl setType(MessageType type){
        messageType = type;

        return this;
    }

    public TelolibMessageImpl setCode(int code){
        this.code = code;

        return this;
    }

    /**
     * Overloaded on argument type: a JSONObject fills the JSON payload, and the String overload
     * below fills the text; a bare null argument would not compile as ambiguous.
     */
    public TelolibMessageImpl setMessage(JSONObject jsonObject){
        this.jsonObject = jsonObject;

        return this;
    }

    public TelolibMessageImpl setMessage(String msg){
        this.msg = msg;

        return this;
    }

    @Override
    public int getMessageCode(){
        return code;
    }
    @Override
    public MessageType getMessageType(){
        return messageType;
    }
    @Override
    public String getMessage(){
        return msg;
    }
    @Override
    public JSONObject getJSONObject(){
        return jsonObject;
    }


    @Override
    public String toString(){
        // Without JSON nothing is added after the last space, so a default instance prints "-1
        // UNDEFINED" followed by two spaces.
        return code + " " + messageType + " " + msg + " " + (jsonObject==null ? "":jsonObject.toString());
    }
}
