/*
 * Pairs an image resource with either a text string or a string resource id, plus a checked flag
 * that setChecked toggles. Constructors that take text leave string at 0, and the resource/string
 * constructor leaves text null.
 */
package mic.app.gastosdiarios.models;

public class ModelImageText {

    private String text;
    private int string;
    private final int resource;
    private boolean isChecked;


    public ModelImageText(String text, int resource) {
        this.text = text;
        this.resource = resource;
        this.isChecked = false;
    }


    public ModelImageText(String text, int resource, boolean isChecked) {
        this.text = text;
        this.resource = resource;
        this.isChecked = isChecked;
    }


    /**
     * Both arguments are resource ids, and isChecked starts false.
     */
    public ModelImageText(int resource, int string) {
        this.string = string;
        this.resource = resource;
        this.isChecked = false;
    }


    public int getResource() {
        return this.resource;
    }

    public int getString() {
        return this.string;
    }

    public String getText() {
        return this.text;
    }


    public boolean isChecked() {
        return this.isChecked;
    }

    public void setChecked(boolean checked) {
        this.isChecked = checked;
    }

}
