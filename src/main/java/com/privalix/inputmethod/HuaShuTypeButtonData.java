/*
 * Holds a category button's label and numeric id, as built for each loaded category entry; neither
 * value can change after construction.
 */
package com.privalix.inputmethod;

public class HuaShuTypeButtonData {
    private String buttonText;
    private int id;

    public HuaShuTypeButtonData(String buttonText, int id) {
        this.buttonText = buttonText;
        this.id = id;
    }

    public String getButtonText() {
        return buttonText;
    }

    public int getId() {
        return id;
    }
}
