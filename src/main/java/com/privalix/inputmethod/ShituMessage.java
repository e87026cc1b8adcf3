/*
 * Holds one reply entry: index, style id, custom id and style label are fixed by the constructor,
 * while content and emoji can be changed afterwards; emoji stays null until setEmoji is called.
 */
package com.privalix.inputmethod;

public class ShituMessage {

    private int index;

    public String getContent(){
        return content;
    }
    private String content;
    private String style;
    private int style_id;
    private int custom_id;
    private String emoji;
    public int getIndex(){
        return index;
    }
    public int getStyleId(){
        return style_id;
    }
    public int getCustomId(){
        return custom_id;
    }
    public String getStyle(){
        return style;
    }
    public String getEmoji(){
        return emoji;
    }
    public void setEmoji(String emoji){
        this.emoji =  emoji;
    }
    public void setContent(String content){
        this.content =  content;
    }
    /**
     * Arguments come in a different order from the fields: the style label is fourth and content
     * is last.
     */
    public ShituMessage(int index,int style_id,int custom_id,String style,String content) {
        this.index = index;
        this.content = content;
        this.style = style;
        this.style_id = style_id;
        this.custom_id = custom_id;
    }
}
